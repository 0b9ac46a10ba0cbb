package net.i314.util;

import java.util.LinkedList;

public class MessageQueue {
	private Event m_Event = new Event();
	private Object m_Lock = new Object();
	private LinkedList m_MsgList = new LinkedList();

	// 从队列取一个消息
	public Object waitForNormalMessage(int dwMilliseconds) {
		// The check and the wait both hold m_Event, so a post that lands between them signals only
		// once this thread waits, and is not lost.
		synchronized(m_Event) {
			synchronized(m_Lock) {
				// Returns at once when a message is already queued, without waiting.
				if(!m_MsgList.isEmpty()) {
					return m_MsgList.removeFirst();
				}
			}
			// 队列为空，需等待
			m_Event.WaitForObject(dwMilliseconds);
		}

		// A timeout, an early wake from notifyMessage, or another consumer taking the item all
		// leave the list empty here, so null is returned.
		synchronized(m_Lock) {
			if(m_MsgList.isEmpty()) {
				return null;
			}
			else{
				return m_MsgList.removeFirst();
			}
		}
	}

	// 在队列尾部添加一个消息
	public void postMessage(Object Message) {
		synchronized(m_Lock) {
			m_MsgList.add(Message);	// 将消息加入消息队列尾
		}
		// notify wakes one waiter; a post made before anyone waits is only seen on the waiter's
		// first check. It is sent after m_Lock is released, since a waiter takes m_Lock inside
		// m_Event.
		m_Event.SetEvent();	// 释放等待线程
	}

	public void postMessageAtHead(Object Message) {
		synchronized(m_Lock) {
			m_MsgList.addFirst(Message);	// 将消息加入消息队列头
		}
		m_Event.SetEvent();	// 释放等待线程
	}

	// 获取当前消息队列的长度
	public int getMessageSum() {
		synchronized(m_Lock) {
			return m_MsgList.size();
		}
	}

	/**
	 * Wakes one waiter, which then returns null if nothing is queued.
	 */
	public void notifyMessage() {
		m_Event.SetEvent();
	}
	
}
