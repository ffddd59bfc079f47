/*
 * Declares a NiFi controller service contract for a Python module: a liveness check, String queues
 * for standard output and error, and a way to pass standard input; each method may throw
 * ProcessException.
 */
package com.dalnedex.nifi.PythonModuleService;

import java.util.Queue;

import org.apache.nifi.annotation.documentation.CapabilityDescription;
import org.apache.nifi.annotation.documentation.Tags;
import org.apache.nifi.controller.ControllerService;
import org.apache.nifi.processor.exception.ProcessException;

@Tags({ "PythonService" })
@CapabilityDescription("Python Module Service API.")
public interface PythonService extends ControllerService {
	// controllerService의 현재 상태 확인
	public Boolean Is_Alive() throws ProcessException;
	
	// 표준 출력 / 표준 에러 큐 리턴
	public Queue<String> Get_StdOut() throws ProcessException;
	public Queue<String> Get_StdErr() throws ProcessException;	
	
	// Standard input takes one String per call and returns nothing, unlike the queue getters
	// above.
	public void Put_StdIn(String input) throws ProcessException;
}
