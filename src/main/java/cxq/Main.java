/*
 * Launches JavaFX and shows one window whose scene comes entirely from the EEGAdjust2.fxml layout.
 */
package cxq;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application{

	@Override
	public void start(Stage stage) throws Exception {
		// Resolved relative to this class's package, cxq.
		stage.setScene(new Scene(FXMLLoader.load(getClass().getResource("EEGAdjust2.fxml"))));
		stage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
