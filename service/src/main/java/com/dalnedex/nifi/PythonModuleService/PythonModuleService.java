/*
 * Runs a Python module as a child process from a NiFi controller service and exposes the child's
 * standard input, output and error as three concurrent string queues. Enabling the service starts
 * a service thread; that thread launches the process, starts one pump thread per stream and then
 * polls the process every half second to keep the alive flag current. Callers push lines with
 * Put_StdIn and drain Get_StdOut and Get_StdErr. Disabling stops the pumps and kills the process.
 * Each enable and disable also swaps in new empty queues.
 */
package com.dalnedex.nifi.PythonModuleService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.nifi.annotation.documentation.CapabilityDescription;
import org.apache.nifi.annotation.documentation.Tags;
import org.apache.nifi.annotation.lifecycle.OnDisabled;
import org.apache.nifi.annotation.lifecycle.OnEnabled;
import org.apache.nifi.components.PropertyDescriptor;
import org.apache.nifi.controller.AbstractControllerService;
import org.apache.nifi.controller.ConfigurationContext;
import org.apache.nifi.logging.ComponentLog;
import org.apache.nifi.processor.exception.ProcessException;
import org.apache.nifi.processor.util.StandardValidators;
import org.apache.nifi.reporting.InitializationException;

@Tags({ "PythonModuleService" })
@CapabilityDescription("ControllerService for Python Module Subproccessor.")
public class PythonModuleService extends AbstractControllerService implements PythonService {

	// The interpreter path is the first element of the command line.
	public static final PropertyDescriptor PYTHON_COMMAND = new PropertyDescriptor.Builder()
			.name("PYTHON_COMMAND").defaultValue("/usr/bin/python3").displayName("Python Interpreter")
			.description("Input Python Interpreter Path").required(true)
			.addValidator(StandardValidators.NON_EMPTY_VALIDATOR).build();

	// The default is empty but the non-empty validator rejects it, so a module path must be
	// configured before the service can be enabled.
	public static final PropertyDescriptor EXECUTE_COMMAND = new PropertyDescriptor.Builder()
			.name("EXECUTE_COMMAND").defaultValue("").displayName("Python Module Path")
			.description("Input Python Module Path").required(true)
			.addValidator(StandardValidators.NON_EMPTY_VALIDATOR).build();
	
	
	// This field is also required non-empty, so at least one argument text must be given; it is
	// split on whitespace when the command is built.
	public static final PropertyDescriptor ARG_COMMAND = new PropertyDescriptor.Builder()
			.name("ARG_COMMAND").defaultValue("").displayName("Arguments")
			.description("Input Execute Arguments").required(true)
			.addValidator(StandardValidators.NON_EMPTY_VALIDATOR).build();

	// The list is built once in the static block and wrapped unmodifiable, so every call to
	// getSupportedPropertyDescriptors returns the same fixed three descriptors.
	private static final List<PropertyDescriptor> properties;
	static {
		final List<PropertyDescriptor> props = new ArrayList<>();
		props.add(PYTHON_COMMAND);
		props.add(EXECUTE_COMMAND);
		props.add(ARG_COMMAND);
		properties = Collections.unmodifiableList(props);
	}

	@Override
	protected List<PropertyDescriptor> getSupportedPropertyDescriptors() {
		return properties;
	}

	// The flag starts true, so it reads alive before the service thread has run. Only run() sets
	// it afterwards: true at the start, false when the process exits, the thread is interrupted or
	// the start fails.
	private volatile Boolean IsAlive = true;
	// These unbounded lock-free queues are shared between NiFi caller threads and the pump
	// threads, which reach them through the enclosing instance's current field values.
	private Queue<String> std_ins = new ConcurrentLinkedQueue<String>();
	private Queue<String> std_outs = new ConcurrentLinkedQueue<String>();
	private Queue<String> std_errs = new ConcurrentLinkedQueue<String>();

	private SingleThreadPython singleThreadPython;
	private Thread thrd;
	
	@OnEnabled
	public void onEnabled(final ConfigurationContext context)
			throws InitializationException, IOException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		final ComponentLog logger = getLogger();
		logger.info("=======================================================>onEnabled");
		// Fresh queues keep lines left over from an earlier enable from reaching the new process
		// or the new callers.
		std_ins = new ConcurrentLinkedQueue<String>();
		std_outs = new ConcurrentLinkedQueue<String>();
		std_errs = new ConcurrentLinkedQueue<String>();
		singleThreadPython = new SingleThreadPython(context);
	    // onEnabled returns right after starting this thread, so the process may not exist yet
	    // when Is_Alive is first called.
	    thrd = new Thread(singleThreadPython, "PythonThread");
	    thrd.start();
	}

	@OnDisabled
	public void shutdown() throws InterruptedException {
		final ComponentLog logger = getLogger();
		// This call blocks until the service thread has ended. While the process is still running,
		// that takes at most one 500 ms sleep of the monitor loop.
		singleThreadPython.StopProccessor();
		// The queues are replaced after the pumps are told to stop. A caller still holding the
		// queue returned earlier by Get_StdOut or Get_StdErr keeps its old object and never sees
		// the new one.
		std_ins = new ConcurrentLinkedQueue<String>();
		std_outs = new ConcurrentLinkedQueue<String>();
		std_errs = new ConcurrentLinkedQueue<String>();
		logger.info("=======================================================>shutdown");
	}

	/**
	 *
	 * @return Service Alive Status
	 * @throws ProcessException
	 */
	@Override
	public Boolean Is_Alive() throws ProcessException {
		return this.IsAlive;
	}

	/**
	 *
	 * @return Service Standrard Output Queue
	 * @throws ProcessException
	 */
	@Override
	public Queue<String> Get_StdOut() throws ProcessException {
		return this.std_outs;
	}

	/**
	 *
	 * @return Service Standrard Error Output Queue
	 * @throws ProcessException
	 */
	@Override
	public Queue<String> Get_StdErr() throws ProcessException {
		return this.std_errs;
	}

	/**
	 *
	 * @param _std_in string for the Service Standrard Input Send Queue
	 * @throws ProcessException
	 */
	@Override
	public void Put_StdIn(String _std_in) throws ProcessException {
		std_ins.add(_std_in);
	}
	

	/**
	 *
	 * Single Thread Python Subproccess - maybe it's required.
	 *
	 */
	public class SingleThreadPython implements Runnable {

		private ProcessBuilder processBuilder;
		private Process process;

		private ReadStdOut readStdOut;
		private Thread read_thrd;

		private ErrStdOut errStdOut;
		private Thread err_thrd;

		private WriteStdIn writeStdIn;
		private Thread write_thrd;
		
		private volatile boolean is_continue = true;

		/**
		 * Ready Standrard I/O process for subproccessor
		 *
		 * @param context
		 *            ConfigurationContext
		 */

		public SingleThreadPython(ConfigurationContext context) throws IOException {
			// The configured interpreter, the module path and the space-separated arguments become
			// one argument vector. No shell runs it, so quoting and shell expansion do not apply.
			String python_interpreter = context.getProperty(PYTHON_COMMAND).getValue();
			String python_module = context.getProperty(EXECUTE_COMMAND).getValue();
			String arguments = context.getProperty(ARG_COMMAND).getValue();
			// For "--port 8080 -v" this gives three tokens, so cmd is [interpreter, module,
			// "--port", "8080", "-v"], five entries. A value that starts with whitespace yields an
			// empty first token, and that token is passed as an empty argument.
			String[] args = arguments.split("\\s+");
			String[] cmd = new String[args.length + 2];
			cmd[0] = python_interpreter;
			cmd[1] = python_module;
			int i = 2;
			for (String arg : args) {
				cmd[i] = arg;
				i++;
			}
			processBuilder = new ProcessBuilder(cmd);
		}

		/**
		 * Stop function - all thread off
		 *
		 * @throws InterruptedException
		 */

		public void StopProccessor() throws InterruptedException {
			// The flag is cleared first so the monitor loop in run() stops on its next pass, and
			// the service thread is awaited, so a start still under way ends first. If the start
			// failed there is nothing to stop. Killing the process and waiting for it closes its
			// pipes, so blocked readers get end of stream.
			is_continue = false;
			thrd.join();
			if (process == null) return;
			process.destroyForcibly();
			process.waitFor();
			// The process is already dead at this point, so the readers reach end of stream. The
			// flags only stop them from queueing lines, and the writer leaves its loop within one
			// 100 ms sleep.
			readStdOut.Stop();
			errStdOut.Stop();
			writeStdIn.Stop();
		}

		/**
		 * Main Thread(Service) Start all thread Proccess Alive Check
		 */

		@Override
		public void run() {

			final ComponentLog logger = getLogger();

			try {

				
				IsAlive = true;

				// The process starts on the service thread, not in onEnabled, so a start failure
				// is logged as an error by the catch below, which sets IsAlive false.
				process = processBuilder.start();

				// Each stream gets its own thread so that a blocking read on stdout or stderr
				// never holds up writes to stdin, and the reverse.
				readStdOut = new ReadStdOut(process);
				read_thrd = new Thread(readStdOut, "readStdOut");
				read_thrd.start();

				errStdOut = new ErrStdOut(process);
				err_thrd = new Thread(errStdOut, "errStdOut");
				err_thrd.start();

				writeStdIn = new WriteStdIn(process);
				write_thrd = new Thread(writeStdIn, "writeStdIn");
				write_thrd.start();
				
				// The loop exits through three paths: the stop flag is cleared, the thread is
				// interrupted, or the child process ends. The last two clear IsAlive; a cleared
				// flag leaves it as it was.
				while (is_continue) {
					if (Thread.interrupted()) {
						IsAlive = false;
						return;
					}
					if (!process.isAlive()) {
						IsAlive = false;
						return;
					}
					Thread.sleep(500);
				}

			} catch (IOException | InterruptedException e1) {
				StringWriter sw = new StringWriter();
				e1.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();

				logger.error("===========>" + exceptionAsString);
				IsAlive = false;
				is_continue = false;
			}

		}

		/**
		 * Returns the child's process id, read by reflection from the private pid field when the
		 * process class is java.lang.UNIXProcess. It returns -1 for any other process class or
		 * when the reflective read fails.
		 */
		private int tryGetPid(Process process) {
			if (process.getClass().getName().equals("java.lang.UNIXProcess")) {
				int pid = -1;
				try {
					Field f = process.getClass().getDeclaredField("pid");
					f.setAccessible(true);
					pid = f.getInt(process);
				} catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException
						| SecurityException t) {
					pid = -1;
				}
				return pid;
			} else {
				return -1;
			}
		}

	}

	/**
	 *
	 * Single Thread Python Subproccess Standard Output - maybe it's required.
	 *
	 */
	public class ReadStdOut implements Runnable {
		private Process process;
		private volatile boolean is_continue = true;

		/**
		 * Ready Python Subproccess Standard Output
		 *
		 * @throws IOException
		 */
		public ReadStdOut(Process _process) throws IOException {
			process = _process;
		}

		/**
		 * Python StandOut => Service StdOut Queue
		 */
		@Override
		public void run() {
			final ComponentLog logger = getLogger();
			InputStream stdout = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stdout));
			String line = "";
			try {
				// readLine is evaluated before the flag, so after Stop one more line may be read
				// and then dropped. The loop ends for certain only when the child closes its
				// stdout.
				while ((line = reader.readLine()) != null && is_continue) {
					// Each element is one line without its terminator, in the order the child
					// wrote them.
					std_outs.add(line);
				}
			} catch (IOException e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();

				logger.info("===========>" + exceptionAsString);
				is_continue = false;
			}
		}

		/**
		 * Thread Off Function
		 */
		public void Stop() {
			is_continue = false;
		}

	}

	/**
	 *
	 * Single Thread Python Subproccess Standard Error - maybe it's required.
	 *
	 */
	public class ErrStdOut implements Runnable {
		private Process process;
		private volatile boolean is_continue = true;

		/**
		 * Ready Python Subproccess Standard Error
		 *
		 * @throws IOException
		 */

		public ErrStdOut(Process _process) throws IOException {
			process = _process;
		}

		@Override
		public void run() {
			final ComponentLog logger = getLogger();
			InputStream stderr = process.getErrorStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stderr));
			String line = "";
			try {
				// This loop works like the stdout reader: it blocks on readLine and ends at end of
				// stream, with the stop flag checked only after each line.
				while ((line = reader.readLine()) != null && is_continue) {
					std_errs.add(line);
				}
			} catch (IOException e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();

				logger.info("===========>" + exceptionAsString);
				is_continue = false;
			}
		}

		public void Stop() {
			is_continue = false;
		}

	}

	/**
	 *
	 * Single Thread Python Subproccess Standard Input - maybe it's required.
	 *
	 *
	 */
	public class WriteStdIn implements Runnable {
		private Process process;
		private volatile boolean is_continue = true;

		/**
		 * Ready Python Subproccess Standard Input
		 *
		 * @throws IOException
		 */
		public WriteStdIn(Process _process) throws IOException {
			process = _process;
		}

		@Override
		public void run() {
			final ComponentLog logger = getLogger();
			OutputStream stdin = process.getOutputStream();
			try {
				while (is_continue) {
					// The queue is polled every 100 ms. poll still may return null, so its result
					// is checked before use.
					if(!std_ins.isEmpty()) {
						String msg = std_ins.poll();
						if(msg != null) {
							try {
								// Each queued string is sent as UTF-8 followed by a newline and
								// flushed at once, so a child reading stdin line by line gets it
								// without waiting for a buffer to fill.
								stdin.write(msg.getBytes(Charset.forName("UTF-8")));
								stdin.write('\n');
								stdin.flush();
							} catch (IOException e) {
								StringWriter sw = new StringWriter();
								e.printStackTrace(new PrintWriter(sw));
								String exceptionAsString = sw.toString();

								logger.info("===========>" + exceptionAsString);
								// After a write failure, such as a closed pipe once the child
								// exits, the loop ends; strings still in std_ins are left unsent.
								is_continue = false;
							}
							
							
							
						}
					}
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();

				logger.info("===========>" + exceptionAsString);
				is_continue = false;
			}
		}

		public void Stop() {
			is_continue = false;
		}

	}

}
