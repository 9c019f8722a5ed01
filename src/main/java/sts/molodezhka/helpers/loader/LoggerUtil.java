package sts.molodezhka.helpers.loader;

/**
 * i and info only read Utils.debug and write nothing, so log calls produce no output.
 */
public class LoggerUtil {
  private static LoggerUtil log = null;
  private String contextName = "";

  /**
   * Строить не обязательно, если не менять потом ничего в нем
   * 
   * @param contextName
   *        - Имя приложения, или Класса в котором используется
   */
  public static LoggerUtil getLogger(String contextName) {
    // The name is set on the first call only. Later names are ignored.
    if (log == null) {
      log = new LoggerUtil();
      log.setContextName(contextName);
    }
    return log;
  }

  public String getContextName() {
    return contextName;
  }

  public void setContextName(String contextName) {
    this.contextName = contextName;
  }

  public static void i(String message) {
    boolean debug = Utils.debug;
  }

  public void info(String message) {
    boolean debug = Utils.debug;
  }
}
