/*
 * Turns a comma-separated template of ${keyword} placeholders into an ordered list of
 * CommandArgument objects, and rejects the whole template if any placeholder is bad. The
 * constructor first checks that each token has the ${...} framing. validateAndLoad then strips the
 * framing, matches the keyword without regard to case and collects error messages, which are
 * joined into a single exception. The parsed list is kept in cmdArgs, and getCommandArgs hands out
 * new CommandArgument objects built from it, in the same order.
 */
package oracle.goldengate.eventhandler.command;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class ConfigurableCommandArgFactory {

	/**
	 * StringTokenizer treats this as a set of delimiter characters and skips empty tokens, so
	 * ",,${uuid}" yields the single token "${uuid}".
	 */
	private static final String TEMPLATE_DELIM = ",";

	private static final String TEMPLATE_PREFIX = "${";
	private static final String TEMPLATE_SUFFIX = "}";

	/**
	 * Each keyword is compared against a lower-cased keyword, so these constants must stay lower
	 * case to ever match.
	 */
	static final String ARGS_TABLENAME = "tablename";
	static final String ARGS_DATAFILENAME = "datafilename";
	static final String ARGS_DATAFILEDIR = "datafiledir";
	static final String ARGS_DATAFILEDIRANDNAME = "datafiledirandname";
	static final String ARGS_FORMAT = "format";
	static final String ARGS_OFFSET = "offset";
	static final String ARGS_UUID = "uuid";
	
	static final String ARGS_COUNTOPERATIONS = "countoperations";
	static final String ARGS_COUNTINSERTS = "countinserts";
	static final String ARGS_COUNTUPDATES = "countupdates";
	static final String ARGS_COUNTDELETES = "countdeletes";
	static final String ARGS_COUNTTRUNCATES = "counttruncates";
	
	private String commandArgTemplate;

	/**
	 * Filled only during construction, in template order; a placeholder that appears twice is
	 * added twice.
	 */
	private List<CommandArgument> cmdArgs = new ArrayList<CommandArgument>();

	public ConfigurableCommandArgFactory(String template) throws CommandArgTemplateException {

		this.commandArgTemplate = template;

		// An empty template, or one made only of commas, produces no tokens, no errors and an
		// empty argument list.
		StringTokenizer tokenizer = new StringTokenizer(template, TEMPLATE_DELIM);

		List<String> args = new ArrayList<String>();
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			// The check runs on the trimmed token, so " ${uuid} " passes. A comma inside the
			// braces splits the placeholder: "${a,b}" becomes "${a" and "b}", and the first of
			// these fails here.
			if (!token.startsWith(TEMPLATE_PREFIX) || !token.endsWith(TEMPLATE_SUFFIX)) {
				throw new CommandArgTemplateException("Command argument template Syntax is invalid for '" + token + "'");
			}
			args.add(token);
		}

		// Valid tokens are already added to cmdArgs even when other tokens fail, but the exception
		// below means the object is never returned.
		List<String> errors = validateAndLoad(args);

		if (!errors.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Command argument template format contains the following errors:\n");
			for (String error : errors) {
				sb.append(error).append("\n");
			}
			throw new CommandArgTemplateException(sb.toString());
		}	
	}

	/**
	 * Only the listed source types are copied and any others are skipped. validateAndLoad creates
	 * only these types, so the result has one entry per element of cmdArgs.
	 */
	public List<CommandArgument> getCommandArgs() {
		
		List<CommandArgument> copies = new ArrayList<CommandArgument>();

		Iterator<CommandArgument> iterator = cmdArgs.iterator();
		while (iterator.hasNext()) {
			
			CommandArgument cmdArg = iterator.next();
			
			switch (cmdArg.getType()) {
			case UUID:
			case TableName:
			case DataFileName:
			case DataFileDir:
			case Offset:
			case CountOperations:
			case CountInserts:
			case CountUpdates:
			case CountDeletes:
			case CountTruncates:
			case Format:
			case DataFileDirandName:
				copies.add(new CommandArgument(cmdArg));
				break;
			default:
				break;
			}
		}

		return copies;
	}

	private List<String> validateAndLoad(List<String> args) {

		List<String> errors = new ArrayList<String>();

		for (String arg : args) {

			// The prefix and suffix check guarantees at least three characters, so this substring
			// is always in range. "${}" or "${  }" leaves an empty token.
			String token = arg.substring(TEMPLATE_PREFIX.length(), arg.length() - TEMPLATE_SUFFIX.length()).trim();

			if (token.isEmpty()) {
				errors.add("Token Syntax for '" + arg + "' is empty");
			} else {
				// A limit of -1 keeps trailing empty parts, so "tablename." gives two parts and is
				// rejected as having a suffix.
				String[] parts = token.split("\\.", -1);
				// A bracket qualifier is ignored for matching, so "TableName[x]" matches the
				// tablename keyword.
				String k = parseKeyword(parts[0]).toLowerCase();
				switch (k) {
				case ARGS_TABLENAME:
					if (parts.length > 1)
						errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
					else {
						// The whole inner token is stored, including its original case and any
						// bracket part, such as "TableName[x]".
						cmdArgs.add(new CommandArgument(token, CommandArgument.SourceType.TableName));
					}
					break;
				case ARGS_UUID:
					if (parts.length > 1)
						errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
					else {
						cmdArgs.add(new CommandArgument(token, CommandArgument.SourceType.UUID));
					}
					break;
					
				case ARGS_COUNTINSERTS:
					if (parts.length > 1)
						errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
					else {
						cmdArgs.add(new CommandArgument(token, CommandArgument.SourceType.CountInserts));
					}
					break;
					
				case ARGS_COUNTUPDATES:
					if (parts.length > 1)
						errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
					else {
						cmdArgs.add(new CommandArgument(token, CommandArgument.SourceType.CountUpdates));
					}
					break;

				case ARGS_COUNTDELETES:
					if (parts.length > 1)
						errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
					else {
						cmdArgs.add(new CommandArgument(token, CommandArgument.SourceType.CountDeletes));
					}
					break;

				case ARGS_COUNTTRUNCATES:
					if (parts.length > 1)
						errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
					else {
						cmdArgs.add(new CommandArgument(token, CommandArgument.SourceType.CountTruncates));
					}
					break;
				
				case ARGS_COUNTOPERATIONS:
					if (parts.length > 1)
						errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
					else {
						cmdArgs.add(new CommandArgument(token, CommandArgument.SourceType.CountOperations));
					}
					break;
					
				case ARGS_DATAFILENAME:
					if (parts.length > 1)
						errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
					else {
						cmdArgs.add(new CommandArgument(token, CommandArgument.SourceType.DataFileName));
					}
					break;
				case ARGS_DATAFILEDIR:
					if (parts.length > 1)
						errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
					else {
						cmdArgs.add(new CommandArgument(token, CommandArgument.SourceType.DataFileDir));
					}
					break;
				case ARGS_FORMAT:
					if (parts.length > 1)
						errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
					else {
						cmdArgs.add(new CommandArgument(token, CommandArgument.SourceType.Format));
					}
					break;
				case ARGS_OFFSET:
					if (parts.length > 1)
						errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
					else {
						cmdArgs.add(new CommandArgument(token, CommandArgument.SourceType.Offset));
					}
					break;

				case ARGS_DATAFILEDIRANDNAME:
					if (parts.length > 1)
						errors.add("Syntax for '" + arg + "' is invalid, should not have a suffix");
					else {
						cmdArgs.add(new CommandArgument(token, CommandArgument.SourceType.DataFileDirandName));
					}
					break;
				
				default:
					// Reached for any keyword that, after brackets are stripped and the case is
					// lowered, matches no constant.
					errors.add("Unknown Token type for '" + arg + "'");
					break;
				}
			}
		}

		return errors;
	}

	/**
	 * Returns the text before the first '[' when the first ']' is at or after it, and otherwise
	 * returns the input unchanged. For example, "a[b]" gives "a", while "a]x[b]" compares index 1
	 * with index 3 and stays whole.
	 */
	private String parseKeyword(String s) {

		int openingBracket = s.indexOf("[");
		int closingBracket = s.indexOf("]");
		if (openingBracket >= 0 && closingBracket >= 0 && closingBracket >= openingBracket)
			return s.substring(0, openingBracket);

		return s;
	}

	/**
	 * Shows the raw template followed by each parsed argument on its own tab-indented line inside
	 * braces.
	 */
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append("Command argument Template(" + commandArgTemplate + ") Elements:\n" + "{\n");
		for (CommandArgument cmdArg : cmdArgs) {
			sb.append("	").append(cmdArg.toString()).append("\n");
		}
		sb.append("}");

		return sb.toString();
	}

}
