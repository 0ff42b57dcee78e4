/*
 * Unchecked exception carrying a message and an optional cause, which defaults to null.
 */
package com.evlazo.android.fokusonlibrary.model

/**
 * Endpoint service exception
 */
class EndpointServiceException( message: String?, cause: Throwable? = null ) : RuntimeException( message, cause ){

    private companion object {

        private const val serialVersionUID: Long = 5185347396266176045L

    }

}
