/*
 * Console loop that reads input, converts the bytes with DataOpt.byte2OID, replaces dots with
 * underscores and prints the result until an empty line or end of input. InitLogger builds a log4j
 * setup in memory with console and rolling file appenders, applies it, and wraps the named logger
 * in an XLogger. ThreadCounter loops forever taking an object from a MYTDefaultPool, using it as a
 * SocketEx for one write and one read, and handing it back.
 */
package myt.test.pooltest;

import java.util.Properties;
import java.util.Random;

import myt.ObjectPool.MYTDefaultPool;
import myt.ObjectPool.Poolable;
import myt.ObjectPool.XLogger;
import myt.util.DataOpt;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class main {

	public static XLogger InitLogger()
		throws Exception
	{
			Properties p = new Properties();

			p.setProperty("log4j.rootCategory","debug, stdout, R");

			p.setProperty("log4j.category.your.category.name", "WARN");

			p.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");

			p.setProperty("log4j.appender.stdout.layout","org.apache.log4j.PatternLayout");
			p.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%5p [%t] (%F:%L)" +
			" - %m%n");
			// This second setting replaces the pattern set just above, so the console shows
			// timestamp, caller location, a quoted hash mark and the message.
			p.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d{yyyy-MM-dd HH:mm:ss,SSS}" +
					" %l" +
					" \"#\" " +
					"%m%n");

			p.setProperty("log4j.appender.R", "org.apache.log4j.RollingFileAppender");
			p.setProperty("log4j.appender.R.File", "MYTPOOL.log");

			p.setProperty("log4j.appender.R.MaxFileSize", "100KB");

			p.setProperty("log4j.appender.R.MaxBackupIndex", "1");

			p.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
			p.setProperty("log4j.appender.R.layout.ConversionPattern", "%p %t %c - %m%n");
			p.setProperty("log4j.appender.R.layout.ConversionPattern", "%d{yyyy-MM-dd HH:mm:ss,SSS}" +
					" %l" +
					" \"#\" " +
					"%m%n");
			// LOG_PATH is looked up in this same Properties object, and MYTPOOL.log is used when
			// it is absent.
			String tmp = p.getProperty("LOG_PATH");

			if(tmp == null)
			{
				tmp = "MYTPOOL.log";
			}
			p.setProperty("log4j.appender.R.File", tmp);

			// The configuration must be applied before the logger is fetched so that it inherits
			// the root appenders.
			PropertyConfigurator.configure(p);

			Logger log = Logger.getLogger("MYT_POOL_LOG");
			XLogger xlog = new XLogger();
			xlog.initXLogger(log);

			return xlog;

	}

	public static void main(String[] args)
	{
		for(;;)
		{
			String s = null;
    		byte[] buf = new byte[3000];
    		System.out.print("请输入需要转换成为OID的字符串(直接输入回车退出)：");

    		try
    		{
			// One read of up to 3000 bytes; a lone newline (0xA) or the end of input ends the loop.
			int h = System.in.read(buf);

			// A read of zero bytes prompts again without converting anything.
			if(h == 0)
				System.out.println("请重新输入....");
			else if(h < 0 || (h == 1 && buf[0] == 0xA))
				break;
			else
			{
				s = new String(buf, 0, h);
				s = DataOpt.byte2OID(buf, 0, h);
				// A result such as 1.2.3 would print as 1_2_3.
				s=s.replace('.','_');
				System.out.println("生成结果是："+s);
				System.out.println("");
			}
    		} catch(Exception eee)
				{}
		}
	}

	private static class ThreadCounter
		extends Thread
	{

		MYTDefaultPool pool = null;
		int no;

		public ThreadCounter(MYTDefaultPool mpl,int no)
		{
			pool = mpl;
			this.no = no;
		}

		public void run()
		{
			Poolable pb1 = null;

			while(true)
			{
				try
				{
					pb1 = pool.get();

					// The seed adds the thread's hash to the time so that concurrent threads draw
					// different numbers. For example, -450 becomes 450 and then 50, so t ends in
					// 0..199.
					long t = (new Random(System.currentTimeMillis()+Thread.currentThread().hashCode())).nextInt();

					if(t < 0)
					 t *= -1;

					t %= 200;

					((SocketEx)pb1).s.getOutputStream().write("HELLO 192.168.1.1".getBytes());

					byte[] buf = new byte[100];
					int rc = ((SocketEx)pb1).s.getInputStream().read(buf);
					System.out.println(rc > 0 ? new String(buf,0,rc) : "");

				}
				catch (Exception w)
				{
					w.printStackTrace();
				}
				// Runs whether the exchange succeeded or threw, so the object taken is handed back
				// either way.
				pool.put(pb1);
			}
		}
	}
}
