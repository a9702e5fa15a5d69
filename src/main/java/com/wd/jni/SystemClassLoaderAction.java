/*
 * Privileged action that returns the system class loader; its constructor ignores the manager it
 * is given.
 */
package com.wd.jni;

import java.security.PrivilegedAction;

final class SystemClassLoaderAction
  implements PrivilegedAction<ClassLoader>
{
  SystemClassLoaderAction(ConnectorMgr mgr)
  {
  }

  @Override
  public final ClassLoader run()
  {
    return ClassLoader.getSystemClassLoader();
  }
}
