package com.borland.primetime.help;

import java.util.EventListener;

/**
 * Hears HelpManager's help sessions: the start, each topic shown, and the end.
 */
public interface HelpListener
  extends EventListener
{
  /**
   * Called once at the start of a help session, before any helpNavigate.
   */
  void helpStart();

  /**
   * Called for each topic shown during a session.
   */
  void helpNavigate(HelpTopic topic);

  void helpFinish();
}
