/* Stand-in for the online speech library (a speech service, not available here): the player is busy playing. */
package org.a.b;

public class a extends Exception {

}
