/*
 * Returns the current thread's outermost stack frame, or null for an empty stack.
 */
package eu.prideno.common.reflection;

public class StackTraceHelper {
	public static StackTraceElement getBaseElement(){
		StackTraceElement[] stack=Thread.currentThread().getStackTrace();
		return (stack==null || stack.length<=0)?null:stack[stack.length-1];
	}
}
