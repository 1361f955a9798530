/*
 * Fills the statistics window from one device's counters, on the FX thread. It shows the missed
 * uplink and downlink counts and the frame count per channel, then each channel's share of the
 * total. Each channel's frequency and data rate label come from the gateway's radio receiver
 * configuration at the same position. It writes straight into the window's fields and reads the
 * counts back from them to work out the percentages.
 */
package app.norlatix.ui;

import app.config.RadioRxConfig;
import contracts.Bandwidth;
import contracts.SpreadingFactor;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import lorawan.device.LoRaDevice;

class StatsUpdater implements Runnable {
	final DeviceListWindow window;

	private final LoRaDevice bean;

	StatsUpdater(DeviceListWindow window, LoRaDevice bean) {
		this.window = window;
		this.bean = bean;
	}

	@Override
	public void run() {
		window.statsIndexField.setText(Integer.toString(bean.getDeviceIndex()));
		window.missedUpField.setText(Integer.toString(bean.getMissedUp()));
		window.missedDownField.setText(Integer.toString(bean.getMissedDw()));
		window.channelCountFields[0].setText(Integer.toString(bean.getChan0()));
		window.channelCountFields[1].setText(Integer.toString(bean.getChan1()));
		window.channelCountFields[2].setText(Integer.toString(bean.getChan2()));
		window.channelCountFields[3].setText(Integer.toString(bean.getChan3()));
		window.channelCountFields[4].setText(Integer.toString(bean.getChan4()));
		window.channelCountFields[5].setText(Integer.toString(bean.getChan5()));
		window.channelCountFields[6].setText(Integer.toString(bean.getChan6()));
		window.channelCountFields[7].setText(Integer.toString(bean.getChan7()));

		// The counts are summed from the text just written, which always holds integers from
		// Integer.toString.
		int totalChanX = 0;

		for (int i = 0; i < window.channelCountFields.length; i++) {
			totalChanX += Integer
					.parseInt(window.channelCountFields[i].getText());
		}
		
		for (int i = 0; i < window.channelFreqFields.length; i++) {
			float percentage = 0;

			// With no frames on any channel, every share stays 0.00% and no division happens. For
			// example, counts of 30 and 10 with the rest 0 give 75.00% and 25.00%.
			if (totalChanX != 0) {
				percentage = ((float) Integer.parseInt(window.channelCountFields[i]
						.getText()) / (float) totalChanX) * 100;
			}
		

			window.channelFreqFields[i].setText(Long.toString(window.radioConfig
					.getRadioRxConfigs()[i].getFrequency()));
			// Two decimals with half-up rounding: 66.666 shows as 66.67. The separator follows the
			// default locale.
			DecimalFormat df = new DecimalFormat();
			df.setRoundingMode(RoundingMode.HALF_UP);
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);

			window.channelUsageFields[i].setText(df.format(percentage) + "%");
			int modemType = window.radioConfig.getRadioRxConfigs()[i].getModem();
			
			// For LoRa receivers on BW125, spreading factors SF12 to SF7 map to DR0 to DR5, and
			// BW250 gives DR6; BW500 or any other factor leaves the field unchanged. Every other
			// modem gets DR7.
			if(modemType==RadioRxConfig.MODEM_LORA_ID) {
				Bandwidth bandWidth = Bandwidth.fromValue(window.radioConfig.getRadioRxConfigs()[i].getBandWidth());
				switch(bandWidth) {
				case BW125:
					SpreadingFactor spreadingFactor = window.radioConfig.getRadioRxConfigs()[i].getLoraRxConfig().getSpreadingFactor();
					switch (spreadingFactor) {
					case SF12:
						window.channelRateFields[i].setText("DR0");
						break;
					case SF11:
						window.channelRateFields[i].setText("DR1");
						break;
					case SF10:
						window.channelRateFields[i].setText("DR2");
						break;
					case SF9:
						window.channelRateFields[i].setText("DR3");
						break;
					case SF8:
						window.channelRateFields[i].setText("DR4");
						break;
					case SF7:
						window.channelRateFields[i].setText("DR5");
						break;
					default:
						break;
					}
					break;
				case BW250:
					window.channelRateFields[i].setText("DR6");
					break;
				case BW500:
					break;
				}
			} else {
				window.channelRateFields[i].setText("DR7");
			}
		}
	}
}
