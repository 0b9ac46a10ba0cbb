package net.i314.util;

import org.apache.commons.logging.Log;

/**
 * 单线程定时器
 */
public abstract class SingleTimer extends Thread {
    /** SingleTimer会无休止的循环 */
    public static final int INFINITE = -1;

    /** 写日志用 */
    private Log logger;
    /** 定时器名称，写日志用 */
    private String name;
    /** 循环周期 */
    private int milliSeconds;
    /** 循环次数，-1为无限循环，每循环一次减一，为0结束循环 */
    private volatile int times;
    /** 对象指针，用来传递参数 */
    private Object param;

    /**
     * 构造函数
     * @param name String 定时器名称
     */
    public SingleTimer(String name, Log logger) {
        super(name);
        this.name = name;
        this.logger = logger;
    }

    /**
     * 启动定时器
     * @param milliSeconds int 循环周期，单位：毫秒，无限循环
     */
    public void setTimer(int milliSeconds) {
        setTimer(milliSeconds, INFINITE, null);
    }

    /**
     * 启动定时器
     * @param milliSeconds int 循环周期，单位：毫秒
     * @param times int 循环次数
     */
    public void setTimer(int milliSeconds, int times) {
        setTimer(milliSeconds, times, null);
    }

    /**
     * 启动定时器
     * @param milliSeconds int 循环周期，单位：毫秒，无限循环
     * @param param Object 用来传递参数的对象指针
     */
    public void setTimer(int milliSeconds, Object param) {
        setTimer(milliSeconds, INFINITE, param);
    }

    /**
     * 启动定时器
     * @param milliSeconds int 循环周期，单位：毫秒
     * @param times int 循环次数
     * @param param Object 用来传递参数的对象指针
     */
    public void setTimer(int milliSeconds, int times, Object param) {
        this.milliSeconds = milliSeconds;
        this.times = times;
        this.param = param;
        // Starts the thread, so a second call on the same timer throws
        // IllegalThreadStateException.
        this.start();
    }

    /** 关闭定时器 */
    public void killTimer() {
        if (logger != null)
            logger.info("Timer:" + name + ",在进行第" + times + "时被关闭");
        // Takes effect only at the next loop check; a running process call and its sleep still
        // finish. The lock keeps the loop's decrement from writing over the zero.
        synchronized (this) {
            times = 0;
        }
    }

    /**
     * 需要周期执行的过程代码
     * @param param Object 用来传递参数的对象指针
     */
    public abstract void process(Object param);

    /** 线程循环过程 */
    public void run() {
        // A negative count other than INFINITE, or 0, runs process never.
        while (times == INFINITE || times > 0) {
            try {
                // 执行过程
                process(param);
            } catch (Exception e) {
                if (logger != null)
                    logger.error("Timer:" + name + ",在进行第" + times + "时Exception异常", e);
            }

            // INFINITE is -1, so only positive counts decrease; 3 runs process three times.
            synchronized (this) {
                if (times > 0)
                    times--;
            }

            try {
                // Period is the pause after each process call, so the real interval is period plus
                // run time.
                sleep(milliSeconds);
            } catch (InterruptedException e) {
                // An interrupt is logged but does not end the loop.
                if (logger != null)
                    logger.fatal("Timer:" + name + ",InterruptedException异常,", e);
            }
        }
    }
}
