/*
 * Extends the asynchronous controller with timers built on java.util.Timer. setTimer registers a
 * TimerHandler and schedules a ControllerTimerTask under a generated ID. Each firing, on the
 * Timer's thread, wraps the ID, parameter and remaining count in a TimerRequest on a separate
 * timer queue, which workers drain before the normal queue. A counted timer ends in two steps: on
 * its last firing the task removes its own entry and cancels itself, and the worker drops the
 * handler after processing that final request. Every constructor starts the workers through
 * create().
 */
package net.i314.controller.v2;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.i314.util.MessageQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TimerController类，定时控制器
 * 
 */
public final class TimerController
    extends AsynchController
{
    public final static int INFINITE = -1;// 表示一直保持激活状态

    /**
     * Separate from the superclass counter; it numbers the default names TimerController0,
     * TimerController1 and so on, which are passed up as explicit names.
     */
    private static int index = 0;
    private static Log log = LogFactory.getLog(TimerController.class);
    private Timer timer;
    /**
     * Timer ID to TimerHandler; workers skip queued requests whose ID no longer has an entry here.
     */
    private Map timerRequestMap = null;
    /**
     * Timer ID to its scheduled task, kept so that killTimer can cancel it.
     */
    private Map timerMap = null;
    /**
     * Holds fired TimerRequests apart from normal messages.
     */
    private MessageQueue timerMessageQueue;
    private Object timerIdLock = new Object();
    /**
     * Counter behind the timer IDs, read and changed only under timerIdLock.
     */
    private int timerIDSeed = 0;

    /**
     * 构造函数
     */
    public TimerController()
    {
        super("TimerController" + (index++));
        timer = new Timer();
        timerRequestMap = new HashMap();
        timerMap = new HashMap();
        timerMessageQueue = new MessageQueue();
        // create() runs here, after the timer fields are set, because the overriding create()
        // cancels and replaces timer.
        create();
    }

    /**
     * Construct a TimerController with a name.
     * 
     * @param name
     *            - The Controller name
     */
    public TimerController(String name)
    {
        super(name);
        timer = new Timer();
        timerRequestMap = new HashMap();
        timerMap = new HashMap();
        timerMessageQueue = new MessageQueue();
        create();

    }

    /**
     * 构造函数
     * 
     * @param threadnum
     *            线程的个数
     */
    public TimerController(int threadnum)
    {
        super("TimerController" + (index++), threadnum);
        timer = new Timer();
        timerRequestMap = new HashMap();
        timerMap = new HashMap();
        timerMessageQueue = new MessageQueue();
        create();
    }

    /**
     * 构造函数
     * 
     * @param name -
     *            The Controller name
     * @param threadnum -
     *            thread number in the poll
     */
    public TimerController(String name, int threadnum)
    {
        super(name, threadnum);
        timer = new Timer();
        timerRequestMap = new HashMap();
        timerMap = new HashMap();
        timerMessageQueue = new MessageQueue();
        create();
    }

    /**
     * Start the TimerController on a new Timer, since destroy(), which create() also runs on a
     * running controller, cancels the old one for good.
     */
    public void create()
    {
        // super.create() calls destroy() on a running controller, which dispatches to this class
        // and cancels the timer. A cancelled Timer cannot schedule again, hence the new one; tasks
        // on the old timer are not moved over.
        super.create();
        timer.cancel();
        timer = new Timer();
    }

    /**
     * Destroy the TimerController, destroy timer.
     */
    public void destroy()
    {
        // Cancelling first stops new firings before the workers are joined. Until create() runs
        // again, setTimer fails, because Timer.schedule throws IllegalStateException on a
        // cancelled timer.
        timer.cancel();
        super.destroy();
    }

    /**
     * Get the messageQueue number.
     */
    public int getMessageQueueSize()
    {
        // Counts both pending timer requests and normal messages.
        return messageQueue.getMessageSum() + timerMessageQueue.getMessageSum();
    }

    /**
     * Get the timermessageQueue number.
     */
    public int getTimeMessageQueueSize()
    {
        return timerMessageQueue.getMessageSum();
    }

    /**
     * Get the normal messageQueue number.
     */
    public int getNormalMessageQueueSize()
    {
        return messageQueue.getMessageSum();
    }

    /**
     * 加入定时器的handler
     */
    private void addTimerHandler(String timerID, TimerHandler timerHandler)
    {
        synchronized (timerRequestMap)
        {
            // Timer IDs are generated fresh, so a duplicate here means an ID was reused; it is
            // logged and the handler replaced.
            if (timerRequestMap.containsKey(timerID))
                log.warn("TimerController内部错误，" + controllerName + "已经有处理[" + timerID + "]消息的处理器");
            timerRequestMap.put(timerID, timerHandler);
        }
    }

    /**
     * 移除定时器的handler
     */
    private void removeTimerHandler(String timerID)
    {
        synchronized (timerRequestMap)
        {
            timerRequestMap.remove(timerID);
        }
    }

    /**
     * 根据定时器ID，直接取得相应的定时消息处理器
     * 
     * @param timerID -
     *            定时器ID
     * @return <code>TimerHandler</code>
     */
    private TimerHandler getTimerHandler(String timerID)
    {
        TimerHandler handler = null;

        synchronized (timerRequestMap)
        {
            handler = (TimerHandler) timerRequestMap.get(timerID);
        }
        return handler;
    }

    /**
     * 设置一个定时器，发消息给本<Code>Controller</Code>
     * 
     * @param milliSeconds
     *            [in]
     * @param times
     *            [in]
     * @param param
     *            [in]
     * @param timerHandler
     *            [in]
     * @return String
     */
    public String setTimer(int milliSeconds, int times, Object param, TimerHandler timerHandler)
    {
        // Only INFINITE (-1) or a positive count is accepted; times of 0 or -5 throw
        // IllegalArgumentException after logging.
        if (times != INFINITE && times <= 0)
        {
            log.error("调用" + this.getName() + "的setTimer的参数times无效");
            throw new IllegalArgumentException("调用" + this.getName() + "的setTimer的参数times无效");
        }

        String timerID = getNewTimerID();
        ControllerTimerTask timerTask = new ControllerTimerTask(timerID, times, param);
        // The handler and task are registered before scheduling so that even an immediate first
        // firing finds its handler.
        addTimerHandler(timerID, timerHandler);
        addTimerKey(timerID, timerTask);

        // A single firing uses a plain delay; otherwise the task repeats with a fixed delay of
        // milliSeconds. setTimer(500, 3, p, h) fires about 500, 1000 and 1500 ms after the call,
        // with remaining counts 2, 1 and 0. Timer.schedule rejects a negative delay, and a period
        // of 0 or less, with IllegalArgumentException.
        if (1 == times)
           timer.schedule(timerTask, milliSeconds);
        else
           timer.schedule(timerTask, milliSeconds, milliSeconds);
        return timerID;
    }

    /**
     * 取消相应的定时器
     * 
     * @param timerID [in] 要取消的定时器ID
     * 
     */
    public void killTimer(String timerID)
    {
        // Removing the handler first makes workers silently skip requests this timer already
        // queued; the task is null if it already finished or was killed.
        removeTimerHandler(timerID);
        ControllerTimerTask timerTask = removeTimerKey(timerID);
        if (null != timerTask)
            timerTask.cancel();
    }

    private void addTimerKey(String timerID, ControllerTimerTask timerTask)
    {
        synchronized (timerMap)
        {
            // On a duplicate ID the first task stays in the map.
            if (timerMap.containsKey(timerID))
            {
                log.error(getName() + "已经有处理[" + timerID + "]时钟消息的处理器");
            }
            else
            {
                timerMap.put(timerID, timerTask);
            }
        }
    }

    private ControllerTimerTask removeTimerKey(String timerID)
    {
        synchronized (timerMap)
        {
            return (ControllerTimerTask) timerMap.remove(timerID);
        }
    }

    /**
     * getIDSeed
     * 
     * @return int
     */
    private int getIdSeed()
    {
        synchronized (timerIdLock)
        {
            // When the counter reaches Integer.MAX_VALUE that value is still returned and the seed
            // resets, so the next number is 1 and the int never overflows.
            int id = ++timerIDSeed;
            if (Integer.MAX_VALUE == id)
                timerIDSeed = 0;
            return id;
        }
    }

    /**
     * getNewTimerID
     * 
     * @return String 新的定时器ID
     */
    private String getNewTimerID()
    {
        int id = getIdSeed();
        while (true)
        {
            // IDs look like 7-<current millis>-timer; a new number is taken while the string is
            // already a key in the class-name handler map, checked through getExactHandler.
            StringBuffer timerID = new StringBuffer(64);
            timerID.append(id);
            timerID.append("-" + System.currentTimeMillis());
            timerID.append("-timer");
            if (null == getExactHandler(timerID.toString()))
            {
                return timerID.toString();
            }
            id = getIdSeed();
        }
    }

    /**
     * Post a TimerRequest to the TimerController
     * 
     * @param request
     *            [in]
     */
    private void postTimerRequest(TimerRequest request)
    {
        // Runs on the Timer thread; after destroy(), fired requests are dropped with a warning.
        if (isExit())
        {
            log.warn(controllerName + "已经destroy，对象不可用");
            return;
        }
        TimerHandler handler = getTimerHandler(request.getName());
        // A request is queued only while its handler is registered, so a timer killed between
        // firing and posting leaves nothing queued.
        if (null != handler)
        {
            timerMessageQueue.postMessage(request);
            // Idle workers wait on the normal queue, not the timer queue, so notifyMessage is
            // called on it to let a waiting worker loop round and find the new timer request.
            messageQueue.notifyMessage();
        }
        else
        {
            log.error(controllerName + "没有消息[" + request.getName() + "]的处理器");
        }
    }

    /**
     * 线程体
     */
    public void run()
    {
        while (!isExit)
        {
            // Timer requests always win: a worker waits on the normal queue only when the timer
            // queue is empty, so normal messages wait until pending timer requests are taken.
            if (timerMessageQueue.getMessageSum() > 0)
            { // 在没有超时定时器时，需要判断一下正常消息数
                TimerRequest request = (TimerRequest) timerMessageQueue.waitForNormalMessage(1000);
                if (null != request)
                {
                    TimerHandler handler = getTimerHandler(request.getName());
                    if (handler != null)
                        try
                        {
                            // Handler exceptions are logged without the stack trace, and the loop
                            // goes on.
                            handler.process(request.getName(), request.getParam());
                        }
                        catch (Exception e)
                        {
                            log.error("控制器[" + getName() + "]的时钟调用请求[" + request.getName() + "]的处理器[" + handler.toString() + "]时发生异常：" + e.getMessage());
                        }

                    //如果是定时多次，并且剩余次数为0，则删除之
                    if (request.getRemainTimes() != INFINITE && request.getRemainTimes() == 0)
                        removeTimerHandler(request.getName());
                }
            }
            else
            {
                // Same dispatch as the superclass run(): exact class name, with the default
                // handler as fallback.
                Object request = messageQueue.waitForNormalMessage(1000);
                if (null != request)
                {
                    Handler handler = getHandler(request.getClass());
                    if (handler != null)
                        try
                        {
                            handler.process(request);
                        }
                        catch (Exception e)
                        {
                            log.error("控制器[" + getName() + "]的调用请求[" + request.getClass().getName() + "]的处理器[" + handler.toString() + "]时发生异常：" + e.getMessage());
                        }
                    else
                    {
                        log.error("控制器[" + getName() + "]的请求[" + request.getClass().getName() + "]没有相应的处理器");
                    }
                }
            }
        }
    }

    /**
     * TimerRequest类
     * 
     */

    private final class TimerRequest
    {
        /**
         * One TimerRequest is built per firing, so each one carries the count left at that moment.
         */
        private String name;
        private Object param;
        /**
         * INFINITE for endless timers; otherwise the firings still to come after this one, which
         * is 0 on the last.
         */
        private int remainTimes;
        /**
         * Time at which the task fired and built this request.
         */
        private Date activeDate;

        public TimerRequest(String name, Object param, int remainTimes, Date activeDate)
        {
            this.name = name;
            this.param = param;
            this.remainTimes = remainTimes;
            this.activeDate = activeDate;
        }

        public String getName()
        {
            return name;
        }

        public Object getParam()
        {
            return param;
        }

        public int getRemainTimes()
        {
            return remainTimes;
        }

        public Date getActiveDate()
        {
            return activeDate;
        }
    }

    /**
     * ControllerTimerTask类，它放置到Timer中定时器，在时间到达后发消息到TimerController
     * 
     */

    private final class ControllerTimerTask
        extends TimerTask
    {

        private String timerID;
        /**
         * The requested count, kept unchanged to tell INFINITE timers from counted ones, while
         * remainTimes counts down from it.
         */
        private int times;
        private Object param;
        private int remainTimes;

        /**
         * 构造一个ControllerTimerTask实例
         * 
         * @param timerID
         *            [in]
         * @param times
         *            [in]
         * @param param
         *            [in]
         */
        public ControllerTimerTask(String timerID, int times, Object param)
        {
            this.timerID = timerID;
            this.times = times;
            this.param = param;
            this.remainTimes = times;
        }

        /**
         * 此函数是在一定时间间隔后被调用的; 则创建一个TimerRequest并调用postTimerRequest发送请求到相应的TimerController
         */
        public void run()
        {
            TimerRequest request;
            if (times == INFINITE)
                request = new TimerRequest(timerID, param, INFINITE, new Date());
            else
            {
                // Decremented on the Timer thread before the request is built, so the last firing
                // carries 0.
                remainTimes--;
                request = new TimerRequest(timerID, param, remainTimes, new Date());
            }
            postTimerRequest(request);
            // After the last counted firing the task drops its map entry and cancels itself; the
            // handler stays until a worker has processed this final request.
            if (times != INFINITE && 0 == remainTimes)
            {
                removeTimerKey(timerID);
                cancel();
            }
        }
    }

}
