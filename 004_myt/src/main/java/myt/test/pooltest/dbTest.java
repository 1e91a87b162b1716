/*
 * Thread subclass with an empty constructor and no overridden run method.
 */
package myt.test.pooltest;

public class dbTest
	extends Thread
{
	public dbTest()
	{

	}

}
