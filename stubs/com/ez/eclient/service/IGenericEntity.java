/* Stand-in for the client application's services (com.ez.eclient.service). */
package com.ez.eclient.service;

public interface IGenericEntity {

    /** The entity's JSON (a javax.json JsonObject). */
    Object getData();
}
