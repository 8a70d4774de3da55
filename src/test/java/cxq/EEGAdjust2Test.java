package cxq;

import static org.junit.Assert.*;

import java.awt.Window;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class EEGAdjust2Test {
	Stage stage;
	Set<Object> colors = new HashSet<>();

	@BeforeClass
	public static void startFx() {
		Platform.startup(() -> {});
		Platform.setImplicitExit(false);
	}

	@Before
	public void open() throws Exception {
		fx(() -> { stage = new Stage(); new Main().start(stage); return null; });
	}

	@After
	public void close() throws Exception {
		fx(() -> {
			if (button().getText().equals("暂停"))
				button().fire();
			stage.close();
			return null;
		});
	}

	static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	Node view(String id) {
		return stage.getScene().lookup("#" + id);
	}

	TextField field(String id) {
		return (TextField) view(id);
	}

	Button button() {
		return (Button) view("startButton");
	}

	void click(String id, String text) throws Exception {
		fx(() -> { field(id).setText(text); button().fire(); return null; });
	}

	/** Copies the blocks on the FX thread, so that no redraw moves them while they are read. */
	Rectangle[] blocks() throws Exception {
		return fx(() -> stage.getScene().getRoot().getChildrenUnmodifiable().stream()
				.filter(n -> n instanceof Rectangle).map(n -> {
					Rectangle r = (Rectangle) n, copy = new Rectangle(r.getWidth(), r.getHeight(), r.getFill());
					copy.relocate(r.getLayoutX(), r.getLayoutY());
					return copy;
				}).toArray(Rectangle[]::new));
	}

	/** Counts the redraws seen in the given time; each must put the blocks on distinct cells of the grid below the bar. */
	int redraws(long millis) throws Exception {
		double top = view("hBox").getLayoutBounds().getHeight();
		int changes = 0;
		String last = null;
		// The new loop queues its first redraw; until then the blocks lie at the pane's corner.
		for (int i = 0; i < 100 && blocks()[0].getLayoutY() == 0; i++)
			Thread.sleep(10);
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(40)) {
			Set<Double> cells = new HashSet<>();
			String drawn = "";
			for (Rectangle r : blocks()) {
				double col = r.getLayoutX() / r.getWidth(), row = (r.getLayoutY() - top) / r.getHeight();
				assertTrue(col == (int) col && row == (int) row && col < 5 && row < 4 && cells.add(row * 5 + col));
				drawn += row * 5 + col + "" + r.getFill();
				colors.add(r.getFill());
			}
			changes += last == null || last.equals(drawn) ? 0 : 1;
			last = drawn;
		}
		return changes;
	}

	/** Counts the redraw loops; each must be a daemon, so that closing the window while flashing ends the program. */
	static long flickerThreads() {
		return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().isDaemon()
				&& Arrays.toString(e.getValue()).contains("cxq.EEGAdjust2$1.run(")).count();
	}

	@Test
	public void startShowsFilledControlBar() {
		assertEquals("2.5", field("t_frequence").getText());
		assertEquals("2.5", field("f_frequence").getText());
		assertEquals("2", field("target_num").getText());
		assertEquals("开始", button().getText());
	}

	@Test
	public void startFlashesBlocksOnDistinctCellsAtTargetFrequency() throws Exception {
		click("target_num", "20");
		assertEquals("暂停", button().getText());
		assertFalse(field("t_frequence").isEditable());
		assertEquals(20, blocks().length);
		// 2.5 Hz redraws every 400 ms: 5 times in 2 s.
		int redraws = redraws(2000);
		assertTrue("redraws: " + redraws, redraws >= 4 && redraws <= 6);
		assertTrue(colors.size() > 1);
	}

	@Test
	public void pauseStopsAndRestartTakesNewValues() throws Exception {
		click("target_num", "2");
		click("target_num", "2");
		assertEquals("开始", button().getText());
		assertTrue(field("t_frequence").isEditable());
		assertEquals(0, blocks().length);
		Thread.sleep(1000);
		assertEquals(0, flickerThreads());

		click("target_num", "3");
		// A restart within one period must not leave the old redraw loop running beside the new one.
		click("t_frequence", "1");
		click("t_frequence", "1");
		assertEquals(3, blocks().length);
		int redraws = redraws(2200);
		assertTrue("redraws: " + redraws, redraws >= 1 && redraws <= 3);
		assertEquals(1, flickerThreads());
	}

	@Test
	public void badInputShowsMessageAndStartsNothing() throws Exception {
		EEGAdjust2 check = new EEGAdjust2();
		for (String ok : new String[] {"0", "12", "2.5"})
			assertTrue(ok, check.isNum(ok));
		for (String bad : new String[] {"02", ".5", "2.", "-1"})
			assertFalse(bad, check.isNum(bad));

		assertEquals("请输入正整数!!", rejected("target_num", "0"));
		assertEquals("请输入正整数!!", rejected("target_num", "two"));
		assertEquals("目标数不能超过20!!", rejected("target_num", "21"));
		assertEquals("请正确填写频率!!", rejected("t_frequence", "02"));
		assertEquals("请正确填写频率!!", rejected("t_frequence", "0"));
		assertEquals("请正确填写频率!!", rejected("f_frequence", ".5"));
	}

	/** Clicks with one bad field, closes the dialog that this shows and returns its message. */
	String rejected(String id, String text) throws Exception {
		String good = field(id).getText();
		Platform.runLater(() -> { field(id).setText(text); button().fire(); });
		JDialog dialog = null;
		for (int i = 0; dialog == null && i < 200; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					dialog = (JDialog) w;
		assertNotNull("no dialog for " + text, dialog);
		Object message = ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
		SwingUtilities.invokeAndWait(dialog::dispose);
		// Runs once the click's handler has returned from the dialog.
		fx(() -> { field(id).setText(good); return null; });
		assertEquals("开始", button().getText());
		assertEquals(0, blocks().length);
		return (String) message;
	}
}
