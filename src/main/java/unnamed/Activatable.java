/*
 * Contract for objects with an active flag, a release call, and integer event callbacks.
 */
package unnamed;

public abstract interface Activatable
{
  public abstract boolean isActive();
  
  public abstract void setActive(boolean active);
  
  public abstract void release();
  
  public abstract void onEvent(int event);
}
