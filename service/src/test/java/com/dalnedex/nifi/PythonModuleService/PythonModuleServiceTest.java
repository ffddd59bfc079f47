/*
 * Tests the Python-module controller service inside nifi-mock's test host, running the
 * echo_module.py helper from the test resources. Each test gets the service through ServiceLoader,
 * sets the module path and an argument string, and enables it. It then feeds lines with Put_StdIn
 * and reads back the stdout and stderr queues. The service's own threads fill those queues, so
 * checks go through await, which polls until a condition holds or five seconds pass.
 */
package com.dalnedex.nifi.PythonModuleService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ServiceLoader;
import java.util.function.BooleanSupplier;

import org.apache.nifi.controller.ControllerService;
import org.apache.nifi.util.LogMessage;
import org.apache.nifi.util.NoOpProcessor;
import org.apache.nifi.util.TestRunner;
import org.apache.nifi.util.TestRunners;
import org.junit.jupiter.api.Test;

public class PythonModuleServiceTest {

	/**
	 * The relative path resolves against the JVM's working directory, so the tests must run from
	 * the service project's directory.
	 */
	private static final String MODULE = new File("src/test/resources/echo_module.py").getAbsolutePath();

	/**
	 * JUnit Jupiter creates a new instance for each test method, so every test gets its own runner
	 * and service.
	 */
	private final TestRunner runner = TestRunners.newTestRunner(NoOpProcessor.class);
	private PythonService service;

	// Finds the service through its registration, as NiFi does, and adds it to the test host.
	private void add() throws Exception {
		// If more than one PythonService is registered, the last one found is used.
		for (ControllerService found : ServiceLoader.load(ControllerService.class)) {
			if (found instanceof PythonService) {
				service = (PythonService) found;
			}
		}
		runner.addControllerService("python", service);
	}

	private void enable(String arguments) throws Exception {
		add();
		runner.setProperty(service, PythonModuleService.EXECUTE_COMMAND, MODULE);
		runner.setProperty(service, PythonModuleService.ARG_COMMAND, arguments);
		runner.enableControllerService(service);
	}

	// The service's own threads fill the queues, so wait a few seconds at most.
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// This re-checks after the loop so that a timeout fails the test instead of passing
		// silently.
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void needsModuleAndArguments() throws Exception {
		// PYTHON_COMMAND is never set here, so the service is valid only if that property has a
		// usable default.
		add();
		runner.assertNotValid(service);
		runner.setProperty(service, PythonModuleService.EXECUTE_COMMAND, MODULE);
		runner.setProperty(service, PythonModuleService.ARG_COMMAND, "a");
		runner.assertValid(service);
	}

	@Test
	public void sendsArgumentsAndLines() throws Exception {
		// The two spaces still give just ['a', 'b'], so runs of spaces add no empty arguments. The
		// argument echo comes first, then the input lines in order.
		enable("a  b");
		service.Put_StdIn("one");
		service.Put_StdIn("two");
		await(() -> service.Get_StdOut().size() == 3);
		assertEquals(Arrays.asList("args ['a', 'b']", "one", "two"), new ArrayList<>(service.Get_StdOut()));
	}

	@Test
	public void keepsStdErrApart() throws Exception {
		enable("a");
		service.Put_StdIn("hello");
		await(() -> service.Get_StdOut().contains("hello") && service.Get_StdErr().contains("HELLO"));
		assertEquals(Arrays.asList("HELLO"), new ArrayList<>(service.Get_StdErr()));
		assertFalse(service.Get_StdOut().contains("HELLO"));
	}

	@Test
	public void isAliveUntilModuleExits() throws Exception {
		enable("a");
		await(() -> !service.Get_StdOut().isEmpty());
		assertTrue(service.Is_Alive());
		service.Put_StdIn("quit");
		await(() -> !service.Is_Alive());
	}

	@Test
	public void disablingStopsTheModule() throws Exception {
		enable("a");
		service.Put_StdIn("pid");
		await(() -> service.Get_StdOut().size() == 2);
		// The second output line is the module's pid, and /proc/<pid> exists only on Linux while
		// that process lives.
		File process = new File("/proc/" + new ArrayList<>(service.Get_StdOut()).get(1));
		assertTrue(process.exists());
		runner.disableControllerService(service);
		// The check runs with no await, so disabling must wait for the process to end.
		assertFalse(process.exists());
	}

	@Test
	public void reenablingStartsWithEmptyQueues() throws Exception {
		enable("first");
		await(() -> !service.Get_StdOut().isEmpty());
		runner.disableControllerService(service);
		// The expected output lacks this line, so re-enabling starts with empty queues.
		service.Put_StdIn("while-disabled");
		runner.setProperty(service, PythonModuleService.ARG_COMMAND, "second");
		runner.enableControllerService(service);
		service.Put_StdIn("after");
		await(() -> service.Get_StdOut().contains("after"));
		assertEquals(Arrays.asList("args ['second']", "after"), new ArrayList<>(service.Get_StdOut()));
	}

	@Test
	public void logsAFailedStart() throws Exception {
		add();
		runner.setProperty(service, PythonModuleService.PYTHON_COMMAND, "/no/such/python3");
		runner.setProperty(service, PythonModuleService.EXECUTE_COMMAND, MODULE);
		runner.setProperty(service, PythonModuleService.ARG_COMMAND, "a");
		// Enabling does not throw for a missing interpreter; the failure shows only as an error
		// log naming that path.
		runner.enableControllerService(service);
		await(() -> runner.getControllerServiceLogger("python").getErrorMessages().stream()
				.map(LogMessage::getMsg).anyMatch(msg -> msg.contains("/no/such/python3")));
		assertFalse(service.Is_Alive());
		runner.disableControllerService(service);
	}
}
