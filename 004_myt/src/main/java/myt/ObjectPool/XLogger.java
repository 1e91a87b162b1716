package myt.ObjectPool;

/**
 * 支持Avalon(Logger)、Log4J(commons-logging)、Log4J(Category)的公共日志记录器
 *
 */
public class XLogger {
	
	protected org.apache.avalon.framework.logger.Logger    log1 = null;
	protected org.apache.log4j.Logger                      log2 = null;
	protected org.apache.commons.logging.impl.Log4JCategoryLog  log3 = null;
	
	/**
	 * 设置内部的logger对象
	 */
	public void initXLogger(Object obj) {
		// A null argument leaves every field unchanged.
		if (obj == null)
			return;
		
		// Only the first matching type is stored, and any other object is ignored. Calling again
		// with another type fills another field, and the output methods then write to each one
		// set.
		if (obj instanceof org.apache.avalon.framework.logger.Logger) 
			this.log1 = (org.apache.avalon.framework.logger.Logger)obj;
		else if (obj instanceof org.apache.log4j.Logger) 
			this.log2 = (org.apache.log4j.Logger)obj;
		else if (obj instanceof org.apache.commons.logging.impl.Log4JCategoryLog) 
			this.log3 = (org.apache.commons.logging.impl.Log4JCategoryLog)obj;	
	}


	
	/**
	 * Answers from the first set field in the order log1, log2, log3. Returns false when none is
	 * set.
	 */
	public boolean isDebugEnabled() {
		if (log1 != null) 
			return log1.isDebugEnabled();
		  else if (log2 != null) 
		  	return log2.isDebugEnabled();
		  else if (log3 != null) 
		  	return log3.isDebugEnabled();
		else
			return false;
	}

	public void info(java.lang.String message) {
		if (log1 != null) log1.info(message);
		  if (log2 != null) log2.info(message);
		  if (log3 != null) log3.info(message);
	}		
	
	public void debug(java.lang.String message) {
		if (log1 != null) log1.debug(message);
		  if (log2 != null) log2.debug(message);
		  if (log3 != null) log3.debug(message);
	}
	
	public void debug(java.lang.String message, java.lang.Throwable t) {
		if (log1 != null) log1.debug(message, t);
		  if (log2 != null) log2.debug(message, t);
		  if (log3 != null) log3.debug(message, t);
	}
	
	public void warn(java.lang.String message) {
		if (log1 != null) log1.warn(message);
		  if (log2 != null) log2.warn(message);
		  if (log3 != null) log3.warn(message);
	}		
	
	public void warn(java.lang.String message, java.lang.Throwable t) {
		if (log1 != null) log1.warn(message, t);
		  if (log2 != null) log2.warn(message, t);
		  if (log3 != null) log3.warn(message, t);
	}	
	
	/**
	 * Only log1 is consulted, so this returns false when just log2 or log3 is set.
	 */
	public boolean isWarnEnabled() {
		if (log1 != null) 
			return log1.isWarnEnabled();
		else
			return false;
	}

	public void error(java.lang.String message) {
		if (log1 != null) log1.error(message);
		  if (log2 != null) log2.error(message);
		  if (log3 != null) log3.error(message);
	}
	
	public void error(java.lang.String message, java.lang.Throwable t) {
		if (log1 != null) log1.error(message, t);
		  if (log2 != null) log2.error(message, t);
		  if (log3 != null) log3.error(message, t);
	}
	
	/**
	 * As with isWarnEnabled, log1 alone decides.
	 */
	public boolean isErrorEnabled() {
		if (log1 != null) 
			return log1.isErrorEnabled();
		else
			return false;
	}	
}
