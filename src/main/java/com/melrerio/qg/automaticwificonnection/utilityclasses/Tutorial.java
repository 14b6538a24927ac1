/*
 * Runs two click-driven ShowcaseView walkthroughs, one for the main screen and one for the
 * settings screen. Each show method resets the shared step counter and builds an overlay that
 * blocks all touches. The overlay opens with an intro text and no highlight. Each button click
 * then moves the highlight to the next of three views. The fourth click hides the overlay. Both
 * methods write the same counter and showcaseView fields, so starting one walkthrough while the
 * other is visible resets the step the earlier listener reads.
 */
package com.melrerio.qg.automaticwificonnection.utilityclasses;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.melrerio.qg.automaticwificonnection.R;
import com.melrerio.qg.automaticwificonnection.activities.SettingsActivity;

public class Tutorial {

    private final Context context;
    private final Activity activity;
    private ShowcaseView showcaseView;
    // index of the next tutorial step shown on click
    private int counter;
    /**
     * The activity is stored twice. As a Context it supplies the strings and starts the next
     * screen, and as an Activity it is what ViewTarget and the builder take.
     */
    public Tutorial(Activity activity){
        this.activity = activity;
        this.context = activity;
    }

    public void showTutorialMain(){
        // Resetting here makes a repeated call start again from the first highlight instead of the
        // old step.
        counter = 0;
        // The targets resolve these ids in the activity's views, and they are final so the
        // anonymous listener can capture them.
        final Target target1 = new ViewTarget(R.id.buttonReset, activity);
        final Target target2 = new ViewTarget(R.id.toggleButtonService, activity);
        final Target target3 = new ViewTarget(R.id.buttonSettings, activity);

        showcaseView = new ShowcaseView.Builder(activity)
                .setTarget(Target.NONE)
                .blockAllTouches()
                .setContentTitle(context.getString(R.string.tutorialMainTitle))
                .setContentText(context.getString(R.string.tutorialMainText))
                .withNewStyleShowcase()
                .setOnClickListener(new View.OnClickListener() {  @Override
                public void onClick(View v) {
                    // The counter holds the number of earlier clicks. Trace: the first click sees
                    // 0 and highlights reset, the second sees 1 and highlights the toggle, the
                    // third sees 2 and highlights settings, and the fourth sees 3 and leaves. Any
                    // later click matches no case and only increments.
                    switch(counter){
                        case 0:
                            showcaseView.setShowcase(target1,true);
                            showcaseView.setContentTitle(context.getString(R.string.tutorialResetTitle));
                            showcaseView.setContentText(context.getString(R.string.tutorialResetText));
                            break;
                        case 1:
                            showcaseView.setShowcase(target2, true);
                            showcaseView.setContentTitle(context.getString(R.string.tutorialToggleTitle));
                            showcaseView.setContentText(context.getString(R.string.tutorialToggleText));
                            break;
                        case 2:
                            showcaseView.setShowcase(target3, true);
                            showcaseView.setContentTitle(context.getString(R.string.tutorialSettingsButtonTitle));
                            showcaseView.setContentText(context.getString(R.string.tutorialSettingsButtonText));
                            break;
                        case 3:
                            showcaseView.hide();
                            // Hides the overlay, then opens the settings screen with the
                            // tutorial extra.
                            context.startActivity(new Intent(activity, SettingsActivity.class)
                                    .putExtra(SettingsActivity.INTENT_EXTRA_KEY, SettingsActivity.INTENT_EXTRA_TUTORIAL));
                            break;
                    }
                    // Incrementing after the switch is what makes case n handle click n+1. Moving
                    // it above the switch would skip the reset highlight.
                    counter++;
                }
                })
                .build();
        // This is set after build(), so the intro screen already reads Next. The main walkthrough
        // never changes this label, so the last highlight also shows Next.
        showcaseView.setButtonText(context.getString(R.string.tutorialButtonNext));
    }

    public void showTutorialSettings(){
        counter = 0;
        final Target target1 = new ViewTarget(R.id.buttonSetLocation, activity);
        final Target target2 = new ViewTarget(R.id.buttonSetWifi, activity);
        final Target target3 = new ViewTarget(R.id.buttonSetRadius, activity);

        showcaseView = new ShowcaseView.Builder(activity)
                .setTarget(Target.NONE)
                .blockAllTouches()
                .setContentTitle(context.getString(R.string.tutorialSettingsPageTitle))
                .setContentText(context.getString(R.string.tutorialSettingsPageText))
                .withNewStyleShowcase()
                .setOnClickListener(new View.OnClickListener() {  @Override
                public void onClick(View v) {
                    // The steps follow the main walkthrough: location, then SSID, then area, then
                    // hide on the fourth click.
                    switch(counter){
                        case 0:
                            showcaseView.setShowcase(target1,true);
                            showcaseView.setContentTitle(context.getString(R.string.tutorialLocationTitle));
                            showcaseView.setContentText(context.getString(R.string.tutorialLocationText));
                            break;
                        case 1:
                            showcaseView.setShowcase(target2, true);
                            showcaseView.setContentTitle(context.getString(R.string.tutorialSSIDTitle));
                            showcaseView.setContentText(context.getString(R.string.tutorialSSIDText));
                            break;
                        case 2:
                            showcaseView.setShowcase(target3, true);
                            showcaseView.setContentTitle(context.getString(R.string.tutorialAreaTitle));
                            showcaseView.setContentText(context.getString(R.string.tutorialAreaText));
                            // This is the last highlight, so the label changes to Finish because
                            // the next click closes the overlay.
                            showcaseView.setButtonText(context.getString(R.string.tutorialButtonFinish));
                            break;
                        case 3:
                            // Unlike the main walkthrough, closing here opens no other screen.
                            showcaseView.hide();
                            break;
                    }
                    counter++;
                }
                })
                .build();
        // Every settings walkthrough starts at Next. The case 2 Finish label stays only until this
        // method runs again.
        showcaseView.setButtonText(context.getString(R.string.tutorialButtonNext));
    }
}
