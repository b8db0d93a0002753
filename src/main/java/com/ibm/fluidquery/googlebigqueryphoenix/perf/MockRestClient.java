package com.ibm.fluidquery.googlebigqueryphoenix.perf;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Thin wrapper that reaches the MockREST factory and service classes only through reflection.
 * Every method and class is looked up by name in the constructor, so a missing class or a changed
 * signature fails there, as an IOException, rather than on first use.
 */
public class MockRestClient {
    private final Class<?> mockRestFactoryClass;
    private final Method createMethod;

    private final Class<?> mockRestServiceClass;
    private final Method startMethod;
    private final Method stopMethod;
    private final Method addResourceEndpointMethod;
    private final Method addScriptEndpointMethod;
    private final Method endpointMethod;

    private final Object mockRestService;
    /**
     * Port of the running service, or -1 when it is not started. stopService and getPort rely on
     * the negative value as the "not running" marker.
     */
    private int port = -1;

    /**
     * The lookups must finish before create is invoked, because createMethod is only valid once
     * resolution has succeeded. Both failure paths are wrapped as IOException, so callers handle a
     * single checked type.
     */
    public MockRestClient(boolean encrypted) throws IOException {
        try {
            this.mockRestFactoryClass = Class.forName("com.ibm.fluidquery.mockservice.MockRESTFactory");
            this.createMethod = this.mockRestFactoryClass.getMethod("create", boolean.class);

            this.mockRestServiceClass = Class.forName("com.ibm.fluidquery.mockservice.MockRESTService");
            this.startMethod = this.mockRestServiceClass.getMethod("start", int.class, String[].class);
            this.stopMethod = this.mockRestServiceClass.getMethod("stop");
            this.addResourceEndpointMethod = this.mockRestServiceClass.getMethod("addResourceEndpoint", String.class, String[].class);
            this.addScriptEndpointMethod = this.mockRestServiceClass.getMethod("addScriptEndpointWithName", String.class, String[].class);
            this.endpointMethod = this.mockRestServiceClass.getMethod("endpoint", String.class);
        } catch (ClassNotFoundException cnfe) {
            throw new IOException("Unable to reach MockREST via reflection", cnfe);
        } catch (NoSuchMethodException | SecurityException nsme) {
            throw new IOException("Unable to reach MockREST via reflection", nsme);
        }

        try {
            // create is static, so the target object is null. The encrypted flag goes through
            // unchanged as the factory's boolean argument.
            this.mockRestService = this.createMethod.invoke(null, encrypted);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException reflectionException) {
            throw new IOException("Unable to instantiate MockREST", reflectionException);
        }
    }

    /**
     * Starts the mock REST service on the provided port.
     *
     * @param port the port for the service, in the range 0..65534
     * @param certPaths further arguments passed on to the service's start method
     * @return the port reported by the service
     * @throws IOException if the service could not be started
     */
    public int startService(int port, String... certPaths) throws IOException {
        if (port < 0 || port >= 65535) {
            throw new IllegalArgumentException("Port number is out of range 0..65534");
        }

        try {
            // The port returned by the service is stored instead of the one requested. Passing 0
            // lets the service pick a port, and this field then holds the real one, which keeps it
            // non-negative so stopService will act.
            this.port = (int) this.startMethod.invoke(this.mockRestService, port, certPaths);
            return this.port;
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new IOException("Unable to start MockREST service", ex);
        }
    }

    /**
     * @return the port of the running service. If the service is not running, a value of -1 is returned
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Stops the mock REST service.
     * <p>
     * If the service is not running, the method does nothing
     * </p>
     */
    public void stopService() {
        // A service that was never started, or was already stopped, is skipped, so repeated calls
        // do nothing.
        if (this.port < 0) {
            return;
        }
        try {
            this.stopMethod.invoke(this.mockRestService);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ignored) {
        } finally {
            // The port is reset even when stop fails, so the client always reports "not running"
            // afterwards.
            this.port = -1;
        }
    }

    /**
     * Adds a resource endpoint to the mock REST service.
     *
     * @param endpoint the endpoint name
     * @param files    the resources backing the endpoint
     * @throws IOException if the service could not add the endpoint
     */
    public void addResourceEndpoint(String endpoint, String... files) throws IOException {
        try {
            this.addResourceEndpointMethod.invoke(this.mockRestService, endpoint, files);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new IOException("Unable to call MockREST \"addResourceEndpoint\" service", ex);
        }
    }

    /**
     * Adds a script endpoint to the mock REST service.
     *
     * @param endpoint the endpoint name
     * @param files    the script files backing the endpoint
     * @throws IOException if the service could not add the endpoint
     */
    public void addScriptEndpoint(String endpoint, String... files) throws IOException {
        try {
            this.addScriptEndpointMethod.invoke(this.mockRestService, endpoint, files);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new IOException("Unable to call MockREST \"addScriptEndpointWithName\" service", ex);
        }
    }

    /**
     * @param endpoint the endpoint name to look up
     * @return the URL of the endpoint as reported by the service
     * @throws IOException if the service failed to process the request
     */
    public String getEndpoint(String endpoint) throws IOException {
        try {
            // The returned value is cast to String. If the service returns another type, a
            // ClassCastException is raised here and is not wrapped.
            return (String) this.endpointMethod.invoke(this.mockRestService, endpoint);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new IOException("Unable to call MockREST \"endpoint\" service", ex);
        }

    }
}
