package RalviVio;

import java.util.ArrayList;

// Manages a registry of named handler entries
final class HandlerRegistry
{
    public final ArrayList<HandlerEntry> entries = new ArrayList<HandlerEntry>();
    // Finds an existing HandlerEntry by matching the provided name
    public HandlerEntry findEntry(String name)
    {
        for (HandlerEntry entry : entries)
        {
            if (StringUtil.matches(name, entry.name))
            {
                return entry;
            }
        }
        return null;
    }
    // Registers a handler under the name, replacing the handler of an existing entry with that name
    public void register(String name, BackendConnection handler)
    {
        HandlerEntry entry = findEntry(name);
        if (entry != null)
        {
            entry.handler = handler;
        }
        else
        {
            entry = new HandlerEntry();
            entry.name = name;
            entry.handler = handler;
            entries.add(entry);
        }
    }
    // Removes the entry with the given name
    public void unregister(String name)
    {
        HandlerEntry entry = findEntry(name);
        if (entry != null)
        {
            entries.remove(entry);
        }
    }
}
