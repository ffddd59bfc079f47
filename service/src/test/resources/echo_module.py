# A small module for the tests and the example: prints its arguments, echoes each input line to
# stdout and an upper-cased copy to stderr, prints its pid on "pid" and exits on "quit".
import os
import sys

print("args", sys.argv[1:], flush=True)
for line in sys.stdin:
	line = line.rstrip("\n")
	if line == "quit":
		break
	if line == "pid":
		print(os.getpid(), flush=True)
		continue
	print(line, flush=True)
	print(line.upper(), file=sys.stderr, flush=True)
