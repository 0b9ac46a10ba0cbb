package net.i314.controller.v2;

/**
 * Controller 接口
 * 
 */
public interface Controller
{
    /**
     * 获得<code>Controller</code>的名称
     * 
     * @return <code>Controller</code>的名称
     */
    public String getName();

    /**
     * 发送消息对象给<code>Controller</code>
     * 
     * @param obj
     *            消息对象
     */
    public void postRequest(Object obj);

    /**
     * 发送消息对象到<code>Controller</code>的消息队列头部
     * 
     * @param obj
     *            消息对象
     */
    public void postRequestToHead(Object obj);

    /**
     * 结束<code>Controller</code>
     */
    public void destroy();

    /**
     * 取得<code>Controller</code>处理的消息数
     * 
     * @return <code>Controller</code>处理的消息数
     */
    public int getMessageQueueSize();

    /**
     * 给<code>Controller</code>加入消息处理器
     * 
     * @param requestClass
     *            [in]
     * @param handler
     *            [in]
     */
    public void addHandler(Class requestClass, Handler handler);

    /**
     * 给<code>Controller</code>加入缺省消息处理器
     * 
     * @param handler
     *            [in]
     */
    public void addDefaultHandler(Handler handler);

    /**
     * 给<code>Controller</code>移除消息处理器
     * 
     * @param requestClass
     *            [in]
     * @return 被移除的消息处理器
     */
    public Handler removeHandler(Class requestClass);

    /**
     * 给<code>Controller</code>移除缺省消息处理器
     * 
     */
    public void removeDefaultHandler();
}
