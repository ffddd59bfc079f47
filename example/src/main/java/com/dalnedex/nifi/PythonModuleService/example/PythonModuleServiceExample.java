package com.dalnedex.nifi.PythonModuleService.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.ServiceLoader;

import org.apache.nifi.controller.ControllerService;
import org.apache.nifi.util.NoOpProcessor;
import org.apache.nifi.util.TestRunner;
import org.apache.nifi.util.TestRunners;

import com.dalnedex.nifi.PythonModuleService.PythonModuleService;
import com.dalnedex.nifi.PythonModuleService.PythonService;

/**
 * Runs the service outside NiFi: nifi-mock, NiFi's own test host, plays NiFi's part and this class
 * a processor's. Arguments: INTERPRETER MODULE ARGUMENTS...
 */
public class PythonModuleServiceExample {

	public static void main(String[] args) throws Exception {
		// NiFi finds the service through its registration.
		PythonService service = null;
		// If several registered services implement PythonService, the last one found is used.
		for (ControllerService found : ServiceLoader.load(ControllerService.class)) {
			if (found instanceof PythonService) {
				service = (PythonService) found;
			}
		}
		TestRunner runner = TestRunners.newTestRunner(NoOpProcessor.class);
		runner.addControllerService("python", service);
		runner.setProperty(service, PythonModuleService.PYTHON_COMMAND, args[0]);
		runner.setProperty(service, PythonModuleService.EXECUTE_COMMAND, args[1]);
		// Arguments from the third on are joined with single spaces, and the service splits them
		// again on whitespace, so one argument that holds a space becomes two.
		runner.setProperty(service, PythonModuleService.ARG_COMMAND,
				String.join(" ", Arrays.asList(args).subList(2, args.length)));
		// Throws NiFi's validation message when the service is not valid.
		runner.enableControllerService(service);

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null) {
			service.Put_StdIn(line);
		}
		// Waits at most 3 s, checking every 100 ms, for the module to exit. The output is printed
		// whether or not it did.
		long end = System.currentTimeMillis() + 3000;
		while (service.Is_Alive() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		for (String out : service.Get_StdOut()) {
			System.out.println(out);
		}
		for (String err : service.Get_StdErr()) {
			System.out.println("stderr: " + err);
		}
		System.out.println("alive: " + service.Is_Alive());
		runner.disableControllerService(service);
	}
}
