/*
 * Runs a pool of worker threads that take posted message objects from one shared MessageQueue and
 * pass each to a Handler chosen by the message's exact class name, with a default handler as
 * fallback. Handlers are registered under the requestMap lock. Posting queues a message only if
 * some handler exists at that moment, and the worker looks the handler up again when it takes the
 * message. The constructors only name the controller and build the queue: create() must be called
 * to start the threads, and destroy() sets the volatile exit flag and joins them.
 */
package net.i314.controller.v2;

import java.util.HashMap;
import java.util.Map;

import net.i314.util.MessageQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AsynchController类，异步控制器。
 * 
 */

public class AsynchController
    implements Controller, Runnable
{
    /**
     * Maps a message class name to its Handler; its monitor also guards defaultHandler, so lookups
     * and changes of either happen under one lock.
     */
    private Map requestMap = new HashMap();
    private Handler defaultHandler = null;
    private Thread[] controlThread = null;
    /**
     * Worker count used by both create() and destroy(); it stays 1 unless a constructor sets it.
     * Zero starts no workers, and a negative value makes create() fail with
     * NegativeArraySizeException.
     */
    private int threadnum = 1;
    protected MessageQueue messageQueue;

    /** 是否退出 */
    protected volatile boolean isExit = false;
    protected String controllerName;
    /**
     * Shared by every instance and incremented only when a default name is built, so unnamed
     * controllers become AsynchController0, AsynchController1 and so on in construction order.
     */
    private static int index = 0;
    private static final Log log = LogFactory.getLog(AsynchController.class);

    /**
     * <code>AsynchController</code> 的构造方法
     */

    public AsynchController()
    {
        controllerName = "AsynchController" + (index++);
        messageQueue = new MessageQueue();
    }

    /**
     * <code>AsynchController</code> 的构造方法
     * 
     * @param threadnum
     *            - 运行此<code>Controller</code>的线程数量
     */

    public AsynchController(int threadnum)
    {
        this.threadnum = threadnum;
        controllerName = "AsynchController" + (index++);
        messageQueue = new MessageQueue();
    }

    /**
     * <code>AsynchController</code> 的构造方法
     * 
     * @param name -
     *            <code>Controller</code>的名称
     */

    public AsynchController(String name)
    {
        // A null or empty name falls back to the numbered default name.
        if (null == name || name.length() == 0)
            controllerName = "AsynchController" + (index++);
        else
            controllerName = name;
        messageQueue = new MessageQueue();
    }

    /**
     * <code>AsynchController</code> 的构造方法
     * 
     * @param name -
     *            <code>Controller</code>的名称
     * @param threadnum
     *            - 运行此<code>Controller</code>的线程数量
     */
    public AsynchController(String name, int threadnum)
    {
        this.threadnum = threadnum;
        if (null == name || name.length() == 0)
            controllerName = "AsynchController" + (index++);
        else
            controllerName = name;
        messageQueue = new MessageQueue();
    }

    /**
     * 启动<code>Controller</code>
     */
    public void create()
    {
        // Calling create() on a running controller first stops the old threads through destroy(),
        // so the array is not replaced while old workers still run.
        if (controlThread != null)
            destroy();

        // The flag must be cleared before the threads start, or after an earlier destroy() each
        // new run() loop would end at once.
        isExit = false;
        controlThread = new Thread[threadnum];
        for (int i = 0; i < threadnum; i++)
        {
            // Every thread runs this object's run() on the shared queue; a controller named Q with
            // three threads gets threads Q0, Q1 and Q2.
            controlThread[i] = new Thread(this, controllerName + i);
            controlThread[i].start();
        }
    }

    /**
     * 结束<code>Controller</code>
     */
    public void destroy()
    {
        synchronized (this)
        {
            if (null == controlThread)
                return;

            // Workers test this flag at the top of each loop, so each stops once its current wait
            // or handler call ends.
            isExit = true;
            try
            {
                for (int i = 0; i < threadnum; i++)
                {
                    // Waits at most 2000 ms per thread, so up to 6 s for three threads; a thread
                    // still running after that is dropped from the array but not stopped.
                    controlThread[i].join(2000);
                    controlThread[i] = null;
                }
            }
            catch (InterruptedException ex)
            {
                // On interrupt the array is still cleared so that a later create() starts fresh,
                // and the interrupt is rethrown unchecked.
                controlThread = null;
                throw new RuntimeException(ex);
            }
            controlThread = null;
        }
    }

    /**
     * 获得<code>Controller</code>的名称
     */
    public String getName()
    {
        return controllerName;
    }

    /**
     * 给<code>Controller</code>加入消息处理器
     * 
     * @param requestClass
     *            [in]
     * @param handler
     *            [in]
     */
    public void addHandler(Class requestClass, Handler handler)
    {
        synchronized (requestMap)
        {
            // A duplicate registration only logs a warning; the new handler replaces the old one.
            if (requestMap.containsKey(requestClass.getName()))
                log.warn(controllerName + "已经有处理[" + requestClass.getName() + "]消息的处理器");
            requestMap.put(requestClass.getName(), handler);
        }

    }

    /**
     * 给<code>Controller</code>移除消息处理器
     * 
     * @param requestClass
     *            [in]
     * @return 被移除的消息处理器
     */
    public Handler removeHandler(Class requestClass)
    {
        synchronized (requestMap)
        {
            return (Handler) requestMap.remove(requestClass.getName());
        }

    }

    /**
     * 给<code>Controller</code>加入缺省消息处理器
     * 
     * @param handler
     *            [in]
     */
    public void addDefaultHandler(Handler handler)
    {
        // A null handler is ignored, so removeDefaultHandler() is the only way to clear the
        // default.
        if (null == handler)
            return;

        synchronized (requestMap)
        {
            defaultHandler = handler;
        }
    }

    /**
     * 给<code>Controller</code>移除缺省消息处理器
     * 
     */
    public void removeDefaultHandler()
    {
        synchronized (requestMap)
        {
            defaultHandler = null;
        }
    }

    /**
     * 发送消息到<code>Controller</code>
     * 
     * @param obj -
     *            消息对象
     */
    public void postRequest(Object obj)
    {
        // Messages posted after destroy() are dropped with a warning rather than queued.
        if (isExit())
        {
            log.warn(controllerName + "已经destroy，对象不可用");
            return;
        }

        if (obj == null)
            return;

        // getHandler already falls back to the default handler, so a null here means neither a
        // class handler nor a default existed; such a message is logged and never queued.
        Handler handler = getHandler(obj.getClass());
        if (null != handler)
            messageQueue.postMessage(obj);
        else if (null == defaultHandler)
            log.error(controllerName + "没有消息[" + obj.getClass().getName() + "]的处理器");

    }

    /**
     * 发送消息给<code>Controller</code>，消息被放置在消息队列的头部
     * 
     * @param obj -
     *            消息对象
     */
    public void postRequestToHead(Object obj)
    {
        if (isExit())
        {
            log.warn(controllerName + "已经destroy，对象不可用");
            return;
        }
        if (obj == null)
            return;

        Handler handler = getHandler(obj.getClass());
        // Same handler check as postRequest, but the message goes to the head of the queue and is
        // taken before messages already waiting.
        if (null != handler)
            messageQueue.postMessageAtHead(obj);
        else if (null == defaultHandler)
            log.error(controllerName + "没有消息[" + obj.getClass().getName() + "]的处理器");

    }

    /**
     * 取得<code>Controller</code>处理的消息数
     * 
     * @return <code>Controller</code>处理的消息数
     */
    public int getMessageQueueSize()
    {
        if ( messageQueue != null )
            return messageQueue.getMessageSum();
        else
            return 0;
    }

    /**
     * 取得<code>Controller</code>的消息处理线程数
     * 
     * @return int
     */
    public int getThreadNum()
    {
        return threadnum;
    }

    /**
     * 判断<code>Controller</code>是否已经被结束
     * 
     * @return boolean
     */
    protected boolean isExit()
    {
        return this.isExit;
    }

    /**
     * 根据消息的Class取得相应的消息处理器
     * 
     * @param objClass -
     *            消息的Class
     * @return <code>Handler</code>
     */
    protected Handler getHandler(Class objClass)
    {
        Handler handler = null;

        // Matching uses the exact runtime class name only, so a subclass of a registered class
        // gets the default handler, or null if there is none.
        synchronized (requestMap)
        {
            handler = (Handler) requestMap.get(objClass.getName());

            if (null == handler)
            {
                return defaultHandler;
            }
            return handler;
        }
    }

    /**
     * 根据消息的名字，直接取得相应的消息处理器
     * 
     * @param className -
     *            消息的名字
     * @return <code>Handler</code>
     */
    protected final Handler getExactHandler(String className)
    {
        Handler handler = null;

        // Unlike getHandler, this never falls back to the default handler; null means no entry
        // under exactly this name.
        synchronized (requestMap)
        {
            handler = (Handler) requestMap.get(className);
        }
        return handler;
    }

    /**
     * run本<code>Controller</code>
     */
    public void run()
    {
        // Loop body of each worker thread. The timed wait (1000) lets an idle worker come back and
        // recheck isExit; a null result is skipped.
        while (!isExit)
        {
            Object request = messageQueue.waitForNormalMessage(1000);
            if (null != request)
            {
                // The handler is looked up again when the message is taken, so a handler removed
                // after posting leads to the error log below instead of a call.
                Handler handler = getHandler(request.getClass());
                if (handler != null)
                    try
                    {
                        handler.process(request);
                    }
                    catch (Exception e)
                    {
                        // A handler exception is logged with its stack trace and the worker goes
                        // on to the next message.
                        log.error("控制器[" + getName() + "]的调用请求[" + request.getClass().getName() + "]的处理器["
                                + handler.toString() + "]时发生异常：" + e.getMessage(), e);
                    }
                else
                    log.error("控制器[" + getName() + "]的请求[" + request.getClass().getName() + "]没有相应的处理器");
            }
        }
    }

}
