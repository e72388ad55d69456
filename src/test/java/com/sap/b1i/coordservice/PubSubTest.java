/*
 * Tests publish/subscribe in-process. Inbox turns each delivered event into a string in a blocking
 * queue. With next() a test can wait up to 5 s for an expected delivery, and with none() it can
 * check for 500 ms that nothing arrives. Cases are delivery to two subscribers, unsubscribe,
 * filtering by namespace and event, and a disposed client.
 */
package com.sap.b1i.coordservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Publish/subscribe in-process (mode 2, chosen as no operate was called). */
class PubSubTest {

	/** A consumer that queues the events it gets as "nameSpace/event:messages". */
	static class Inbox extends LinkedBlockingQueue<String> implements Consumer {
		public void ConsumeEvent(String nameSpace, String event, String[] messages) {
			// Messages are joined by commas. Publishing "two" and "three" gives "NS/ev:two,three",
			// and an empty array gives "NS/ev:".
			add(nameSpace + "/" + event + ":" + String.join(",", messages));
		}

		String next() throws InterruptedException {
			return poll(5, TimeUnit.SECONDS);
		}

		String none() throws InterruptedException {
			// Returns null when nothing arrives within 500 ms, which is how tests assert that an
			// event was not delivered.
			return poll(500, TimeUnit.MILLISECONDS);
		}
	}

	@Test
	void twoConsumersThenUnsubscribe() throws Exception {
		// Three clients share one namespace and event, and only s1 and s2 subscribe.
		PubSubClient s1 = new PubSubClient("NS", "ev"), s2 = new PubSubClient("NS", "ev"), pub = new PubSubClient("NS", "ev");
		Inbox in1 = new Inbox(), in2 = new Inbox();
		s1.Subscribe(in1);
		s2.Subscribe(in2);
		pub.Publish("one");
		assertEquals("NS/ev:one", in1.next());
		assertEquals("NS/ev:one", in2.next());
		assertTrue(s1.Unsubscribe());
		pub.Publish(new String[] { "two", "three" });
		assertEquals("NS/ev:two,three", in2.next());
		// in1 gets nothing after its unsubscribe, while in2 still receives.
		assertNull(in1.none());
		assertTrue(pub.Ping());
	}

	@Test
	void otherEventOrNamespaceNotDelivered() throws Exception {
		PubSubClient sub = new PubSubClient("A", "ev");
		Inbox in = new Inbox();
		sub.Subscribe(in);
		// Only the third publish matches both namespace A and event ev, so it alone is delivered.
		new PubSubClient("A", "other").Publish("x");
		new PubSubClient("B", "ev").Publish("y");
		new PubSubClient("A", "ev").Publish("z");
		assertEquals("A/ev:z", in.next());
		assertNull(in.none());
	}

	@Test
	void disposedClientThrows() throws Exception {
		PubSubClient c = new PubSubClient("NS", "gone");
		c.dispose();
		// After dispose, Publish throws with the message of CoordServiceException(false, 2), and
		// Subscribe throws as well.
		CoordServiceException ex = assertThrows(CoordServiceException.class, () -> c.Publish("x"));
		assertEquals(new CoordServiceException(false, 2).getMessage(), ex.getMessage());
		assertThrows(CoordServiceException.class, () -> c.Subscribe(new Inbox()));
	}
}
