#!/bin/sh
# The sample command: prints the arguments that it receives.
echo "print-args.sh received: $*"
