/*
 * Tests parsing of argument templates: accepted templates yield typed arguments in order, and
 * refused ones throw CommandArgTemplateException naming each fault.
 */
package oracle.goldengate.eventhandler.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConfigurableCommandArgFactoryTest
{
    /**
     * Returns the refusal message, or fails the test when the template is accepted; the return
     * after fail is never reached.
     */
    private String error(String template)
    {
        try
        {
            new ConfigurableCommandArgFactory(template);
        }
        catch (CommandArgTemplateException e)
        {
            return e.getMessage();
        }
        fail("template should be refused: " + template);
        return null;
    }

    @Test
    public void parsesTypedArgumentsInTemplateOrder() throws Exception
    {
        List<CommandArgument.SourceType> types = new ArrayList<CommandArgument.SourceType>();
        // Spaces inside braces and around commas are tolerated, keywords match in any case, and a
        // modifier such as [upper] leaves the type unchanged.
        for (CommandArgument arg : new ConfigurableCommandArgFactory(
                "${offset}, ${TableName[upper]} ,${ countInserts },${uuid},${DATAFILEDIRANDNAME}").getCommandArgs())
        {
            types.add(arg.getType());
        }
        assertEquals(Arrays.asList(CommandArgument.SourceType.Offset, CommandArgument.SourceType.TableName,
                CommandArgument.SourceType.CountInserts, CommandArgument.SourceType.UUID,
                CommandArgument.SourceType.DataFileDirandName), types);
    }

    @Test
    public void refusesBadPieceAtOnceAndListsAllKeywordErrors()
    {
        // A piece without the ${} wrapper refuses the whole template with a syntax error alone, so
        // the unknown keyword before it goes unreported.
        String syntax = error("${nope},tablename");
        assertTrue(syntax.contains("Syntax is invalid for 'tablename'"));
        assertFalse(syntax.contains("nope"));

        // With valid syntax, all keyword faults are gathered into one message; ${format} is not
        // among them.
        String listed = error("${nope},${tablename.x},${ },${format},${...}");
        assertTrue(listed.contains("Unknown Token type for '${nope}'"));
        assertTrue(listed.contains("'${tablename.x}' is invalid, should not have a suffix"));
        assertTrue(listed.contains("'${ }' is empty"));
        assertTrue(listed.contains("Unknown Token type for '${...}'"));
        assertFalse(listed.contains("${format}"));
    }
}
