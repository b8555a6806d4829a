package com.borland.primetime.help;

/**
 * A help topic that HelpManager can register for a class, keep as an action's "HelpTopic" value
 * and show.
 */
public interface HelpTopic
{
}
