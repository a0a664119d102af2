/* Stand-in for the client application's services (com.ez.eclient.service). */
package com.ez.eclient.service;

public interface EntityAdapterFactory {

    /** Adapts an entity of the given type; answers the entity itself when there is nothing to adapt. */
    Object create(IGenericEntity entity, String type);
}
