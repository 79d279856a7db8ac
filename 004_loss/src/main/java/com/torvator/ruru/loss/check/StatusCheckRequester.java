/*
 * Performs the HTTP GET of a signed status URL and turns failures into a StatusCheckResponse that
 * carries a status_id. Client errors become 404 or 988, and other exceptions become 988. The
 * Hystrix wrapper substitutes the 999 fallback when the call times out, is rejected or its circuit
 * is open. RuruStatusCheck maps these codes to ruru statuses.
 */
package com.torvator.ruru.loss.check;

import com.netflix.hystrix.contrib.javanica.annotation.HystrixCommand;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixProperty;
import com.torvator.ruru.common.data.StatusCheckResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Component
@Scope("prototype")
public class StatusCheckRequester {

	private static final Logger logger = Logger.getLogger(StatusCheckRequester.class.getName());

	/**
	 * Limits are 30 s per call and up to 30 concurrent threads. The circuit may open once at least
	 * 3 requests fall in the 180 s rolling window, and after it opens Hystrix waits 30 s before a
	 * trial request.
	 */
	@HystrixCommand(fallbackMethod = "hystrixFallback",commandProperties = {
			@HystrixProperty(name="execution.isolation.thread.timeoutInMilliseconds", value="30000"),
			@HystrixProperty(name="circuitBreaker.requestVolumeThreshold", value="3"),
			@HystrixProperty(name="circuitBreaker.sleepWindowInMilliseconds", value="30000"),
			@HystrixProperty(name="metrics.rollingStats.timeInMilliseconds", value="180000")}
			,
    	 	threadPoolProperties = {
            @HystrixProperty(name = "coreSize", value = "30"),
            @HystrixProperty(name = "metrics.rollingStats.timeInMilliseconds", value = "180000")
     })	
	public StatusCheckResponse performStatusCheck(String url, String orderId) {

		// A new RestTemplate is created on each call, so no settings are shared between calls.
		RestTemplate rest = new RestTemplate();
		
		HttpHeaders headers = new HttpHeaders();		
		HttpEntity<String> body = new HttpEntity<>(headers);
		
		ResponseEntity<StatusCheckResponse> responseEntity = null;
		try {
	    	responseEntity = rest
					.exchange(url, HttpMethod.GET, body, StatusCheckResponse.class)
					;
	
		} catch(HttpClientErrorException e){
			String msg = "HttpClientError occurred on status check";
			logger.log(Level.SEVERE, msg, e);						
			int httpStatus = e.getStatusCode().value();
			StatusCheckResponse response = new StatusCheckResponse();
			if(404 == httpStatus){ // order not found
				response.setStatus_id(404);
				response.setStatus_text(e.getMessage());
				
			}else{ //unexpected error
				response.setStatus_id(988);
				response.setStatus_text(e.getMessage());				
			}
			return response;
		
		}catch (Exception e) {
			String msg = "Exception occurred on status check";
			logger.log(Level.SEVERE, msg, e);										
			StatusCheckResponse response = new StatusCheckResponse();
			response.setStatus_id(988);
			response.setStatus_text(e.getMessage());			
			return response;
			
		}
		// httpStatus is only printed, and the parsed body is returned as it is.
		int httpStatus = responseEntity.getStatusCode().value();
		System.out.println("got response with code "+ httpStatus);
		StatusCheckResponse response = responseEntity.getBody();
		logger.log(Level.INFO, "get response for " + orderId + ", response = " + response.toString());

		return response;
	}

	/**
	 * Javanica calls this method by name, so it must keep the same parameters as
	 * performStatusCheck. The 999 code makes RuruStatusCheck treat the charge as still in
	 * progress.
	 */
	@SuppressWarnings("unused")
	public StatusCheckResponse hystrixFallback(String url, String orderId){
		StatusCheckResponse response = new StatusCheckResponse();
		response.setStatus_id(999);
		response.setStatus_text("Hystrix fallback error");
		return response;
	}
}
