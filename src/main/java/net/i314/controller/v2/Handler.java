package net.i314.controller.v2;

/**
 * Handler接口，消息处理器的接口
 * 
 */
public interface Handler
{
    /**
     * 处理消息的方法
     * 
     * @param request -
     *            消息对象
     */
    public void process(Object request);
}
