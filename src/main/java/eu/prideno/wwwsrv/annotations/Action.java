/*
 * Runtime annotation naming the action a handler class answers.
 */
package eu.prideno.wwwsrv.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a BaseCodeHandler run at ~/action/&lt;value&gt;.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Action {
    /**
     * Matched exactly against the path's last part.
     */
    String value();
}
