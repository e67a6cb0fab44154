/*
 * Settings form that loads values from Settings into its widgets on entry, lays them out and draws
 * the backlight hint on each paint, and writes the values back when the user leaves. Leaving with
 * command 0 or 8 first compares the widgets with Settings. It then copies the widget values over
 * and pops the screen; the save and the alert happen only when something differed. Each widget is
 * null-checked, so only widgets that were built in the constructor take part in loading, saving
 * and layout.
 */
package se.pridatra.lp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.SpinnerField;

public class GeneralSettingsScreen extends BaseForm 
{
	private CheckBox transitionsCheck;
	private CheckBox backlightCheck;
	private CheckBox animateCheck;
	private SpinnerField brightnessSlider;
	private ChoiceField backlightChoice;
	private TextPanel alwaysOnHint;
	private TextPanel automaticHint;
	
	public static boolean isSupported() 
	{
		return true;
	}
	
	public GeneralSettingsScreen(PaintCanvas parent) 
	{
		super(parent, 11, 30);

		showTitle = true;

		// The width minus 20 matches the 10-pixel left and right margins used in paint, so the
		// hint panels wrap at the same width as the widgets.
		int canvasWidth = ((Displayable) parent).getWidth();
		
		animateCheck = new CheckBox(this, "Animer les transitions d'écran", true);
		addWidget(animateCheck);
		
		backlightChoice = new ChoiceField(this, "Rétro-éclairage", true);
		Vector values = new Vector();
		values.addElement("Toujours activé");
		values.addElement("Automatique");
		backlightChoice.setOptions(values, 0, (short) 1);
		addWidget(backlightChoice);
		
		alwaysOnHint = new TextPanel("Retro éclairage avec GPS connecté et en cours d'utilisation.", Theme.plainFont, canvasWidth - 20);
		automaticHint = new TextPanel("Rétro éclairage à l'approche de la prochaine manœuvre.", Theme.plainFont, canvasWidth - 20);

		setSoftKeys("Retour", (short) 0, null, (short) -1);
		
		setTitleAndIcon("Paramètres généraux", "settingsGeneral_28x28");
	}

	public void onEnter() 
	{
		// The two checkboxes are tested together, so backlightCheck is expected to exist whenever
		// transitionsCheck does.
		if (transitionsCheck != null)
		{
			transitionsCheck.setChecked(Settings.imperialUnits);
			backlightCheck.setChecked(Settings.twelveHourClock);
		}
		
		if (animateCheck != null)
			animateCheck.setChecked(Settings.animateTransitions);

		if (brightnessSlider != null)
			brightnessSlider.setSelectedIndex(Settings.volume / 10);

		if (backlightChoice != null)
		{
			// Option 0 means always on and option 1 automatic, matching the order in which the
			// options were added.
			backlightChoice.selectIndex(Settings.backlightAlwaysOn ? 0 : 1);
			// Passes command 1 through handleCommand, whose case for it in this class ends without
			// any further action.
			handleCommand((short) 1);
		}
	}
	
	public boolean updateLayout()
	{
		return true;
	}
	
	public boolean handleKeyPress(int keyCode, boolean repeat)
	{
		switch (keyCode)
		{
		// This key code becomes command 8, which saves and leaves in the same way as command 0;
		// returning false keeps the key from reaching the superclass handler.
		case 268435203:
			handleCommand((short) 8);
			return false;
		}
		
		return super.handleKeyPress(keyCode, repeat);
	}
	
	/**
	 * Must run before handleCommand overwrites Settings with the widget values, otherwise every
	 * comparison would match and nothing would be saved.
	 */
	private boolean hasChanges()
	{
		boolean changes = false;
		
		if (transitionsCheck != null)
			changes |= (Settings.imperialUnits != transitionsCheck.getChecked())
				| (Settings.twelveHourClock != backlightCheck.getChecked());
		
		if (brightnessSlider != null)
		{
			// Uses the same scaling as the saving code: index 7 becomes 70 and is compared against
			// the stored byte.
			byte brightness = (byte)(brightnessSlider.getSelectedIndex() * 10);
			changes |= Settings.volume != brightness;
		}
			
		if (backlightChoice != null)
			changes |= Settings.backlightAlwaysOn != (backlightChoice.getSelectedIndex() == 0);
		
		if (animateCheck != null)
			changes |= Settings.animateTransitions != animateCheck.getChecked();
		
		return changes;
	}
	
	public void handleCommand(short cmd)
	{
		switch (cmd)
		{
		case 0:
		case 8:
			{
				// An open overlay is closed first and the command is consumed, so the screen stays
				// and nothing is saved until the command comes again.
				if (overlay != null)
				{
					overlay = null;
					repaint(false);
					return;
				}

				boolean changes = hasChanges();
				
				if (transitionsCheck != null)
				{
					Settings.imperialUnits = transitionsCheck.getChecked();
					Settings.twelveHourClock = backlightCheck.getChecked();
				}
				
				if (brightnessSlider != null)
				{
					Settings.volume = (byte)(brightnessSlider.getSelectedIndex() * 10);
				}
				
				if (backlightChoice != null)
				{
					Settings.backlightAlwaysOn = backlightChoice.getSelectedIndex() == 0;
				}
				
				if (animateCheck != null)
					Settings.animateTransitions = animateCheck.getChecked();
				
				// The settings are saved and the alert is shown only when some value changed; the
				// screen is popped in both cases.
				if (changes)
				{
					Lightpilot.saveSettings();
					Lightpilot.showAlert("Information", "Vos modifications ont été enregistrées.", null);
				}
				Lightpilot.popScreen();
			}
			return;
			
		case 1:
			break;
			
		case 57:
			// The dialog is given this screen and command 83; case 83 below starts the connection
			// test.
			Lightpilot.showDialog(new QuestionDialog("Test com.", 
					"Voulez vous tester la communication de données?\n\nCela peut durer quelques minutes.", 
					"Oui", "Non", this, (short) 83, (short) 7, (short) 7, null));
			break;
			
		case 83:
			LicenseScreen.startConnectionTest();
			break;

		case 22:
			// Command 22 is replayed as key code 8 through handleKey.
			handleKey(8, false);
			return;
			
		default:
			super.handleCommand(cmd);
			return;
		}
	}
	
	public void paint(Graphics g)
	{
		g.setColor(Palette.palette[3]);
		
		int canvasWidth = this.getWidth();
		// Layout runs downward from 10 pixels below the content top, with 10-pixel side margins
		// and a 5-pixel gap after each widget.
		int y = contentTop + 10;
		int fillWidth = canvasWidth - 20;
	
		if (backlightCheck != null)
		{
			backlightCheck.setBounds(10, y, fillWidth, backlightCheck.height);
			y += backlightCheck.height + 5;
			
			transitionsCheck.setBounds(10, y, fillWidth, transitionsCheck.height);
			y += transitionsCheck.height + 5;
		}

		if (animateCheck != null)
		{
			animateCheck.setBounds(10, y, fillWidth, animateCheck.height);
			y += animateCheck.height + 5;
		}
		
		if (brightnessSlider != null)
		{
			// The slider and the choice each get an extra 5 pixels plus one plain-font line above
			// them.
			y += 5 + Theme.plainFont.lineHeight;
			brightnessSlider.setBounds(10, y, fillWidth, Theme.lineHeight);
			y += Theme.lineHeight + 5;
		}
		
		if (backlightChoice != null)
		{
			y += 5 + Theme.plainFont.lineHeight;
			backlightChoice.setBounds(10, y, fillWidth, Theme.lineHeight);
			y += Theme.lineHeight + 10;
			
			// Both hint panels are rebuilt at the current fill width on every paint. Only one is
			// drawn, picked by the choice's displayed text, and it is shifted up by scrollOffset.
			alwaysOnHint = new TextPanel("Retro éclairage avec GPS connecté et en cours d'utilisation.", Theme.plainFont, fillWidth);
			automaticHint = new TextPanel("Rétro éclairage à l'approche de la prochaine manœuvre.", Theme.plainFont, fillWidth);
			
			((backlightChoice.getText().equals("Toujours activé") ? alwaysOnHint : automaticHint)).paintItems(g, backlightChoice.left, y - scrollOffset);
			// Space for the taller hint is reserved whichever hint is shown, so the content height
			// stays the same when the option is switched.
			y += Math.max(alwaysOnHint.getTotalHeight(), automaticHint.getTotalHeight()) + 5;
		}

		// Adds 10 below the last gap and takes back 5, giving y plus 5 as the scrollable height.
		contentHeight = y + 10 - 5;
		
		// Called only after every setBounds call, so the superclass works with this frame's
		// bounds.
		super.paint(g);
	}

}
