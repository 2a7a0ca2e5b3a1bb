/* Stand-in for the online speech library (a speech service, not available here): the player could not be created. */
package org.a.b;

public class b extends Exception {

}
