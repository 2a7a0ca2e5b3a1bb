/* Stand-in for the online speech library (a speech service, not available here): the speech service could not be reached. */
package org.a.b;

public class c extends Exception {

}
