/*
 * Runs a JavaFX screen that flashes a chosen number of coloured rectangles on random,
 * non-overlapping cells of a 4 by 5 grid at a set rate. The start button calls takeAction, which
 * checks the inputs with isValid, lays out the cells and rectangles with initLocation, then starts
 * a background loop with run. The loop posts one redraw to the FX thread per period. The volatile
 * isrun flag and the thread field are shared with that loop; pausing clears the flag and removes
 * the rectangles.
 */
package cxq;

import java.net.URL;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import javax.swing.JOptionPane;

public class EEGAdjust2 implements Initializable{
	@FXML
	TextField t_frequence;
	@FXML
	TextField f_frequence;
	@FXML
	Button startButton;
	@FXML 
	Pane basePane;
	@FXML
	HBox hBox;
	@FXML
	Separator line;
	@FXML
	TextField target_num;

	TextArea text;

	double freq;
	int tar_num;
	String t_str;
	String f_str;
	/**
	 * Holds one rectangle per target. It is rebuilt on each start and its shapes are taken off
	 * basePane on pause.
	 */
	Rectangle[] rectangles;
	
	/**
	 * Read by the background loop on each pass, so clearing it stops the loop after its current
	 * sleep.
	 */
	volatile boolean isrun = true;
	
	String preFre = "";

	boolean first = true;

	double recWidth = 0;
	double recHeight = 0;

	/**
	 * Holds the top-left x and y of each cell in row-major order, with cell (i, j) at index
	 * i*col_num + j.
	 */
	double[][] location;

	int row_num = 4;
	int col_num = 5;

	/**
	 * The loop runs only while this field still points at its own thread, so assigning a new
	 * thread makes an older loop exit.
	 */
	volatile Thread thread;

	Color[] colors = {Color.GRAY,Color.BLACK,Color.BLUE,Color.RED,Color.YELLOW,Color.GREEN,
			Color.CHOCOLATE,Color.CYAN,Color.DARKRED,Color.DEEPPINK,Color.AQUAMARINE,Color.DARKSLATEGRAY,
			Color.DEEPSKYBLUE,Color.GOLD,Color.LIGHTSEAGREEN};
	
	@Override
	public void initialize(URL url, ResourceBundle resources) {
		t_frequence.setText("2.5");
		f_frequence.setText("2.5");
		target_num.setText("2");
		
		basePane.setScaleShape(true);
		hBox.setScaleShape(true);
	}
	
	@FXML
	void takeAction(){
		// Pausing takes no input, so a count edited while running is checked at the next start.
		if(!startButton.getText().equals("开始") || isValid()){
			// The button reads "开始" only when idle, so any other text means a running loop that
			// this branch pauses.
			if(!startButton.getText().equals("开始")){
				startButton.setText("开始");
				t_frequence.setEditable(true);
				isrun = false;
				//移除色块
				if(rectangles != null){
					for (int i = 0; i < rectangles.length; i++) {
						if(rectangles[i]!= null)
							basePane.getChildren().remove(rectangles[i]);
					}
				}
				return;
			}
			isrun = true;
			startButton.setText("暂停");
			t_frequence.setEditable(false);
			//配置第一个频率
			freq = Double.parseDouble(t_str);
			
			if(first){
				preFre = t_str;
				first = false;
			}
			//频率改变后记录新值
			else if(!preFre.equals(t_str)){
				preFre = t_str;
			}
			initLocation();
			run();
		}
	}
	
	public void initLocation(){

		double x = basePane.getWidth();
		// The grid fills the pane height left below hBox and starts just under it.
		double y = basePane.getHeight() - hBox.getHeight();

		//行高
		recHeight = y/row_num;
		//位置（x,y)
		location = new double[row_num*col_num][2];
		//列宽
		recWidth = x/col_num;
		for(int i = 0;i < row_num;i++){
			for(int j = 0;j < col_num;j++){
				if(j == 0){
					location[i*col_num + j][0] = 0;
					location[i*col_num + j][1] = hBox.getHeight() + i*recHeight;
				}else{
					location[i*col_num + j][0] = location[i*col_num + j - 1][0] + recWidth;
					location[i*col_num + j][1] = location[i*col_num + j - 1][1];
				}
			}
		}
		
		hBox.setPrefWidth(x);
		line.setPrefWidth(x);

		// The rectangles start unfilled at (0, 0) until the first posted redraw places and colours
		// them.
		rectangles = new Rectangle[tar_num];
		
		for (int i = 0; i < tar_num; i++) {
			rectangles[i] = new Rectangle();
			rectangles[i].setHeight(recHeight);
			rectangles[i].setWidth(recWidth);
			//添加色块
			basePane.getChildren().add(rectangles[i]);
		}
	}
	

	void run(){
		if(thread != null){
			//如果之前线程不为空，解除引用，旧线程醒来后随之退出
			thread = null;
		}
		//重新初始化线程
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (isrun && thread == Thread.currentThread()) {
					// Scene-graph changes must run on the FX thread, so each redraw is posted
					// there and not done here.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							
							// Tracks the cells taken in this redraw so that no two rectangles
							// share a cell.
							Set<Integer> set = new HashSet<>();
							
							//每个色块随机取颜色和不重复的位置
							for (int i = 0; i < tar_num; i++) {
								
								int color_random = (int) (Math.random() * colors.length);
								int location_random = (int)(Math.random() * location.length);
								if(set.contains(location_random)){
									// A taken cell makes this index draw again; isValid keeps
									// tar_num within location.length (row_num*col_num = 20), so
									// this loop finishes on the FX thread.
									i--;
								}else{
									set.add(location_random);
									double x = location[location_random][0];
									double y = location[location_random][1];
									rectangles[i].setFill(colors[color_random]);
									rectangles[i].setLayoutX(x);
									rectangles[i].setLayoutY(y);
								}
								
							}
						}
					});
					
					try {
						// The period in milliseconds is 1000/freq, so 2.5 gives a redraw every 400
						// ms; at least 1 ms, so a frequency above 1000 does not spin.
						Thread.sleep(Math.max(1, (long) (1000 / freq)));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
		});
		//关闭窗口时不阻止程序退出
		thread.setDaemon(true);
		thread.start();
	}

	
	/**
	 * 判断输入参数是否合法
	 */
	boolean isValid(){
		
		try {
			// Text that is not an integer, such as "2.5" or an empty field, throws here and is
			// reported as a request for a positive integer.
			tar_num = Integer.valueOf(target_num.getText());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "请输入正整数!!");
			return false;
		}
		if(tar_num <= 0){
			JOptionPane.showMessageDialog(null, "请输入正整数!!");
			return false;
		}
		// The count may not exceed the 20 cells, because each rectangle needs its own cell.
		if(tar_num > row_num*col_num){
			JOptionPane.showMessageDialog(null, "目标数不能超过" + row_num*col_num + "!!");
			return false;
		}
		
		t_str = t_frequence.getText();
		f_str = f_frequence.getText();
		// isNum accepts "0", "12" or "2.5" but rejects "02", ".5", "2." and signs; a target
		// frequency of 0 would never redraw, so it is rejected here.
		if(isNum(t_str) && isNum(f_str) && Double.parseDouble(t_str) > 0)
			return true;
		else{
			JOptionPane.showMessageDialog(null, "请正确填写频率!!");
			return false;
		}
	}
	
	/**
	 * 检测字符串是不是浮点数
	 */
	boolean isNum(String str){
		//整数部分为0或不以0开头的数字，可带小数部分
		return str.trim().matches("(([1-9]{1}[0-9]*)|(0))(([.]([0-9]+))?)$");
	}



}
