/*
 * Sends log messages to up to three logging backends through one set of level methods. Each
 * initXLogger call stores at most one backend, chosen by the object's runtime type, so calls with
 * different types leave several fields set. Every logging method forwards to each non-null field,
 * so with two backends set a message is written twice. With no backend set, logging does nothing
 * and every level check returns false.
 */
package myt.ObjectPool;

/**
 * 支持Avalon(Logger)、Log4J(commons-logging)、Log4J(Category)的公共日志记录器
 *
 */
public class XLogger {
	
	/**
	 * Each field stays null until initXLogger receives an object of its type, and a later object
	 * of the same type replaces it.
	 */
	protected org.apache.avalon.framework.logger.Logger    avalonLog = null;
	protected org.apache.log4j.Logger                      log4jLog = null;
	protected org.apache.commons.logging.impl.Log4JCategoryLog  categoryLog = null;
	
	/**
	 * 设置内部的logger对象
	 */
	public void initXLogger(Object obj) {
		// A null argument leaves every existing field as it was.
		if (obj == null)
			return;
		
		// The branches are exclusive, so one call sets one field; an object of none of these types
		// changes nothing.
		if (obj instanceof org.apache.avalon.framework.logger.Logger) 
			this.avalonLog = (org.apache.avalon.framework.logger.Logger)obj;
		else if (obj instanceof org.apache.log4j.Logger) 
			this.log4jLog = (org.apache.log4j.Logger)obj;
		else if (obj instanceof org.apache.commons.logging.impl.Log4JCategoryLog) 
			this.categoryLog = (org.apache.commons.logging.impl.Log4JCategoryLog)obj;	
	}


	
	/**
	 * Answers from the first set field in the order avalonLog, log4jLog, categoryLog. Returns false
	 * when none is set.
	 */
	public boolean isDebugEnabled() {
		if (avalonLog != null) 
			return avalonLog.isDebugEnabled();
		  else if (log4jLog != null) 
		  	return log4jLog.isDebugEnabled();
		  else if (categoryLog != null) 
		  	return categoryLog.isDebugEnabled();
		else
			return false;
	}

	public void info(String message) {
		// Unlike isDebugEnabled, this does not stop at the first set field but writes to all of
		// them.
		if (avalonLog != null) avalonLog.info(message);
		  if (log4jLog != null) log4jLog.info(message);
		  if (categoryLog != null) categoryLog.info(message);
	}		
	
	public void debug(String message) {
		if (avalonLog != null) avalonLog.debug(message);
		  if (log4jLog != null) log4jLog.debug(message);
		  if (categoryLog != null) categoryLog.debug(message);
	}
	
	public void debug(String message, Throwable t) {
		if (avalonLog != null) avalonLog.debug(message, t);
		  if (log4jLog != null) log4jLog.debug(message, t);
		  if (categoryLog != null) categoryLog.debug(message, t);
	}
	
	public void warn(String message) {
		if (avalonLog != null) avalonLog.warn(message);
		  if (log4jLog != null) log4jLog.warn(message);
		  if (categoryLog != null) categoryLog.warn(message);
	}		
	
	public void warn(String message, Throwable t) {
		if (avalonLog != null) avalonLog.warn(message, t);
		  if (log4jLog != null) log4jLog.warn(message, t);
		  if (categoryLog != null) categoryLog.warn(message, t);
	}	
	
	/**
	 * Only avalonLog is consulted, so this returns false when just log4jLog or categoryLog is set.
	 */
	public boolean isWarnEnabled() {
		if (avalonLog != null) 
			return avalonLog.isWarnEnabled();
		else
			return false;
	}

	/**
	 * No level check is made here, so each backend applies its own level filter.
	 */
	public void error(String message) {
		if (avalonLog != null) avalonLog.error(message);
		  if (log4jLog != null) log4jLog.error(message);
		  if (categoryLog != null) categoryLog.error(message);
	}
	
	public void error(String message, Throwable t) {
		if (avalonLog != null) avalonLog.error(message, t);
		  if (log4jLog != null) log4jLog.error(message, t);
		  if (categoryLog != null) categoryLog.error(message, t);
	}
	
	/**
	 * As with isWarnEnabled, avalonLog alone decides.
	 */
	public boolean isErrorEnabled() {
		if (avalonLog != null) 
			return avalonLog.isErrorEnabled();
		else
			return false;
	}	
}
