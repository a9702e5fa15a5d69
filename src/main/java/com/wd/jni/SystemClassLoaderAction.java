package com.wd.jni;

import java.security.PrivilegedAction;

final class SystemClassLoaderAction
  implements PrivilegedAction
{
  SystemClassLoaderAction(ConnectorMgr mgr)
  {
  }

  @Override
  public final Object run()
  {
    return ClassLoader.getSystemClassLoader();
  }
}
