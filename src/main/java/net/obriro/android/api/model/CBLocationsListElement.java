/*
 * Empty interface that declares no methods of its own.
 */
package net.obriro.android.api.model;

public interface CBLocationsListElement {

}
