/*
 * Checks that TelleviaLogger consults every registered trace listener through check and delivers a
 * message only to the listeners that accept it. Ouvinte records what it receives and opens a latch
 * when it is consulted. The test waits on both latches, which allows delivery to happen on another
 * thread. limpar removes the listeners and deactivates the shared logger after each test so that
 * they do not leak into other tests.
 */
package br.com.tellevia.framework.mobile.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.tellevia.framework.mobile.log.listeners.ITraceListener;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelleviaLoggerTest {
	private final TelleviaLogger logger = TelleviaLogger.getReference();

	@After
	public void limpar() {
		logger.removeAllTraceListeners();
		logger.setActive(false);
	}

	private static final class Ouvinte implements ITraceListener {
		final boolean aceita;
		/**
		 * A CopyOnWriteArrayList, because traceOcurred may add entries from a thread other than
		 * the one that reads them.
		 */
		final List<String> recebidas = new CopyOnWriteArrayList<>();
		final CountDownLatch consultado = new CountDownLatch(1);

		Ouvinte(boolean aceita) {
			this.aceita = aceita;
		}

		@Override
		public boolean check(int level, String origem) {
			consultado.countDown();
			return aceita;
		}

		@Override
		public void traceOcurred(int level, String origem, String logMessage, Date date) {
			recebidas.add(level + "|" + origem + "|" + logMessage);
		}
	}

	@Test
	public void entregaAoOuvinteQueAceitaENadaAoQueRecusa() throws Exception {
		Ouvinte aceita = new Ouvinte(true);
		Ouvinte recusa = new Ouvinte(false);
		logger.addTraceListener(aceita);
		logger.addTraceListener(recusa);
		logger.setActive(true);

		logger.log(65536, "NFCe", "falha ao abrir");

		// The latches are awaited with a timeout, so a listener that is never consulted fails the
		// test instead of hanging it.
		assertTrue(aceita.consultado.await(5, TimeUnit.SECONDS));
		assertTrue(recusa.consultado.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("65536|NFCe|falha ao abrir"), aceita.recebidas);
		assertTrue(recusa.recebidas.isEmpty());
	}
}
