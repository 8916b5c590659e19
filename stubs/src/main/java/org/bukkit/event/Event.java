// Stand-in for the Paper server: something that happened, passed to listeners.
package org.bukkit.event;

public abstract class Event {
}
