/*
 * Marks a settings object that can report unsaved edits.
 */
package de.pellerio.tine.apps.eadm.config;

public interface Changeable
{
  public boolean isChanged();
}
