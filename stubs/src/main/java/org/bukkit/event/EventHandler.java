// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a listener method that handles the event type of its one parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    /** @return when the handler runs among others */
    EventPriority priority() default EventPriority.NORMAL;

    /** @return whether the handler skips cancelled events */
    boolean ignoreCancelled() default false;
}
