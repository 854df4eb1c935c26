/*
 * Builds an iterator over a fixed one-element array of service instances, wrapping any failure
 * while creating them in a ServiceConfigurationError.
 */
package app.service;

import app.service.v_2;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

public final class ServiceLoaderHelper {

    public static Iterator loadServices() {
        try {
            return Arrays.asList(new v_2[]{
                    new e4.a_2()
            }).iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }
}
