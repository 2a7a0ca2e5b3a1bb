/* Stand-in for the online speech library's player listener (a speech service, not available here). */
package org.a;

public interface b_2 {

	/* playing started */
	void a();

	/* playing finished */
	void b();

	void c();

	void d();

	/* playing failed */
	void a(Exception e);

}
