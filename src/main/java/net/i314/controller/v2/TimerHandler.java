package net.i314.controller.v2;

/**
 * The callback for setTimer. It receives the timer ID and the param passed to setTimer on each
 * firing.
 */
public interface TimerHandler
{
    /**
     * 处理定时消息的接口方法
     * 
     * @param timerID -
     *            定时器ID
     * @param param -
     *            启动定时器时的传递参数内容
     */
    public void process(String timerID, Object param);
}
