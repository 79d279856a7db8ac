/*
 * Sends the preinit GET request through RestTemplate and turns each outcome (success, HTTP error
 * or other exception) into a PreinitResponse stamped with the requested URL and the order id, so
 * callers get a value instead of an exception. The constructor installs an error handler on the
 * injected RestTemplate that rethrows HTTP errors as MyRestException carrying the status code and
 * text. performPreinit catches that exception to record the status. Hystrix wraps performPreinit
 * with a timeout, a circuit breaker and a thread pool, and answers with preInitFallback when the
 * call cannot run or finish.
 */
package com.torvator.ruru.components.preinit;

import com.netflix.hystrix.contrib.javanica.annotation.HystrixCommand;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixProperty;
import com.torvator.ruru.common.data.PreinitResponse;
import com.torvator.ruru.common.data.RequestTuple;
import com.torvator.ruru.components.database.DbServiceSingleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Service;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
@Scope("prototype")
public class PreinitRequester {
    private static final Logger logger = Logger.getLogger(PreinitRequester.class.getName());

    private final RestTemplate rest;
    private final DbServiceSingleton db;

    @Autowired
    public PreinitRequester(RestTemplate rest, DbServiceSingleton db) {
        this.rest = rest;

        // The handler is set on the injected instance itself, so any other holder of the same
        // RestTemplate object gets it too. hasError keeps Spring's default rule, treating 4xx and
        // 5xx statuses as errors.
        this.rest.setErrorHandler(new ResponseErrorHandler() {
            private ResponseErrorHandler errorHandler = new DefaultResponseErrorHandler();

            @Override
            public boolean hasError(ClientHttpResponse response) throws IOException {
                return errorHandler.hasError(response);
            }

            @Override
            public void handleError(ClientHttpResponse response) throws IOException {
                // Status code and text are read before delegating because the default handler's
                // exception is replaced, and only these two values are carried over.
                int statusCode = response.getStatusCode().value();
                String text = response.getStatusText();
                try {
                    errorHandler.handleError(response);
                }
                catch (RestClientException e) {
                    // Only the message of e is kept. The original exception is not attached as the
                    // cause.
                    MyRestException ex = new MyRestException(e);
                    ex.setStatusCode(statusCode);
                    ex.setStatusText(text);
                    throw ex;
                }
            }
        });

        this.db = db;
    }

    /**
     * Private inner class, so performPreinit is the only place that catches it by type. Its status
     * fields stay 0 and null unless the setters are called.
     */
    @SuppressWarnings("serial")
    private class MyRestException extends RestClientException {
        private int statusCode;
        private String statusText;

        public MyRestException(RestClientException e) {
            super(e.getMessage());
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public String getStatusText() {
            return statusText;
        }

        public void setStatusText(String statusText) {
            this.statusText = statusText;
        }
    }

    /**
     * The call times out after 30000 ms (30 s). The circuit may open only once at least 4 requests
     * fall in the 180000 ms (3 min) rolling window, and it then waits 60000 ms before a trial
     * request. Up to 256 threads run calls, with 256 more queued. Because the body catches all
     * Exceptions, the fallback is reached through a timeout, a thread-pool rejection or an open
     * circuit, not through exceptions thrown from the body.
     */
    @SuppressWarnings("unused")
    @HystrixCommand(fallbackMethod = "preInitFallback",
        commandProperties = {
            //time interval while waiting for requests to be completed
            @HystrixProperty(name = "execution.isolation.thread.timeoutInMilliseconds", value = "30000"),
            //minimum number of requests before the circuit breaker can open
            @HystrixProperty(name = "circuitBreaker.requestVolumeThreshold", value = "4"),
            @HystrixProperty(name = "circuitBreaker.sleepWindowInMilliseconds", value = "60000"),
            @HystrixProperty(name = "metrics.rollingStats.timeInMilliseconds", value = "180000")
        },
        threadPoolProperties = {
            @HystrixProperty(name = "coreSize", value = "256"),
            @HystrixProperty(name = "maxQueueSize", value = "256"),
            @HystrixProperty(name = "metrics.rollingStats.timeInMilliseconds", value = "180000")
        }
    )
    public PreinitResponse performPreinit(RequestTuple rt) {
        logger.log(Level.INFO, "Start requesting for " + rt.getOrderId());

        HttpHeaders headers = new HttpHeaders();
        List<MediaType> mediaTypes = new ArrayList<>();
        mediaTypes.add(MediaType.APPLICATION_JSON);
        headers.setAccept(mediaTypes);
        // The entity has headers only and no body, so the GET sends just Accept: application/json.
        HttpEntity<String> body = new HttpEntity<>(headers);

        PreinitResponse response = null;
        try {
            logger.log(Level.INFO, "url is " + rt.getUrl());
            ResponseEntity<PreinitResponse> responseEntity = rest.exchange(rt.getUrl(), HttpMethod.GET, body, PreinitResponse.class);
            HttpStatus httpStatus = responseEntity.getStatusCode();
            response = responseEntity.getBody();
            // A success with an empty body still yields a response object. For HTTP 200 with no
            // body, the result has the error "Empty preinit response body" and status 200.
            if (response == null) {
                response = new PreinitResponse();
                response.setError("Empty preinit response body");
            }
            response.setStatusCode(httpStatus.value());
            logger.log(Level.INFO, "preinit response \n" + response);
        }
        catch (MyRestException e) {
            String msg = "MyRestException on calling ruru service with preInit request";
            logger.log(Level.SEVERE, msg, e);
            response = new PreinitResponse();
            response.setError(e.getMessage());
            response.setStatusCode(e.getStatusCode());
        }
        catch (RestClientException e) {
            String msg = "RestClientException on calling ruru service with preInit request";
            logger.log(Level.SEVERE, msg, e);
            response = new PreinitResponse();
            response.setError(e.getMessage());
        }
        catch (Exception e) {
            String msg = "Unknown Exception on calling ruru service with preInit request";
            logger.log(Level.SEVERE, msg, e);
            response = new PreinitResponse();
            response.setError(e.getMessage());
        }

        // Set on every path, errors included, so the saved record can be matched to its order.
        response.setRequestedUrl(rt.getUrl());
        response.setChargedGuid(rt.getOrderId());

        return response;
    }

    /**
     * The fallback method that will be used if the circuit breaker
     * is open and the ruru is not just returning valid responses.
     *
     * Must have signature the same as performPreinit
     * and also add Throwable as last parameter.
     */
    @SuppressWarnings("unused")
    private PreinitResponse preInitFallback(RequestTuple rt, Throwable e) {
        // Unlike performPreinit, this sets no status code. Here e may be a timeout, a rejection or
        // the open-circuit signal.
        PreinitResponse response = new PreinitResponse();
        String msg = "Hystrix fallback on calling ruru service with preInit request for " + rt.getOrderId();
        logger.log(Level.SEVERE, msg, e.getMessage());

        response.setError("Hystrix fallback error = " + e.getMessage());
        response.setRequestedUrl(rt.getUrl());
        response.setChargedGuid(rt.getOrderId());

        return response;
    }

}
