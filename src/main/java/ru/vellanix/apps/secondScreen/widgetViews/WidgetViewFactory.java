/*
 * Maps a widget model to the view that shows it, reusing a recycled view where it can. Given the
 * widget, a possibly recycled view and the state storage, it either refreshes the recycled view in
 * place or builds a new view of the class that matches the widget's type. The type comes from
 * BaseWidget.getType, which each widget subclass sets in its constructor. The same type is
 * compared against the recycled view's getType. The context and state storage are passed unchanged
 * to every view built here.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.view.View;

import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;

public class WidgetViewFactory {

    /**
     * Precondition: convertView must be null or a WidgetView, because it is cast without a check
     * and any other view class throws ClassCastException. The result is either what update returns
     * for the recycled view or a newly constructed view. Callers must use the returned value
     * rather than assume that convertView was reused. No new view is created when the recycled one
     * matches.
     */
    public static WidgetView createWidget(Context context, BaseWidget widget, View convertView,
                                          WidgetStateStorage stateStorage) {
        // Reuse the recycled view only when it shows a widget of the same type
        WidgetView widgetView = (WidgetView) convertView;

        // Every case follows one pattern: reuse the view only when a recycled view exists and its
        // type equals the case's type, otherwise construct a new one. For example, a Quiz widget
        // paired with a recycled Vote view gets a new QuizWidgetView, and the Vote view is not
        // returned.
        switch (widget.getType()) {
            case WhoIs:
                // The null check comes first so getType is never called on an absent view. The
                // type check means update is only called with a widget of the view's own type.
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.WhoIs
                        ? widgetView.update(widget)
                        : new WhoIsWidgetView(context, widget, stateStorage);
            case WhatsThis:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.WhatsThis
                        ? widgetView.update(widget)
                        : new WhatsThisWidgetView(context, widget, stateStorage);
            case Ad:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.Ad
                        ? widgetView.update(widget)
                        : new AdWidgetView(context, widget, stateStorage);
            case Prediction:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.Prediction
                        ? widgetView.update(widget)
                        : new PredictionWidgetView(context, widget, stateStorage);
            case BuyMelody:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.BuyMelody
                        ? widgetView.update(widget)
                        : new BuyMelodyWidgetView(context, widget, stateStorage);
            case CatchFrame:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.CatchFrame
                        ? widgetView.update(widget)
                        : new CatchFrameWidgetView(context, widget, stateStorage);
            case ThisIsSS:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.ThisIsSS
                        ? widgetView.update(widget)
                        : new ThisIsSSWidgetView(context, widget, stateStorage);
            case Episode:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.Episode
                        ? widgetView.update(widget)
                        : new EpisodeWidgetView(context, widget, stateStorage);
            case PopupImage:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.PopupImage
                        ? widgetView.update(widget)
                        : new PopupImageWidgetView(context, widget, stateStorage);
            case Slider:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.Slider
                        ? widgetView.update(widget)
                        : new SliderWidgetView(context, widget, stateStorage);
            case Text:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.Text
                        ? widgetView.update(widget)
                        : new TextWidgetView(context, widget, stateStorage);
            case Image:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.Image
                        ? widgetView.update(widget)
                        : new ImageWidgetView(context, widget, stateStorage);
            case Video:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.Video
                        ? widgetView.update(widget)
                        : new VideoWidgetView(context, widget, stateStorage);
            case Vote:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.Vote
                        ? widgetView.update(widget)
                        : new VoteWidgetView(context, widget, stateStorage);
            case Social:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.Social
                        ? widgetView.update(widget)
                        : new SocialWidgetView(context, widget, stateStorage);
            case Quiz:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.Quiz
                        ? widgetView.update(widget)
                        : new QuizWidgetView(context, widget, stateStorage);
            case Achievement:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.Achievement
                        ? widgetView.update(widget)
                        : new AchievementWidgetView(context, widget, stateStorage);
            case TeamProfile:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.TeamProfile
                        ? widgetView.update(widget)
                        : new TeamProfileWidgetView(context, widget, stateStorage);
            case Archive:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.Archive
                        ? widgetView.update(widget)
                        : new ArchiveWidgetView(context, widget, stateStorage);
            case AdvVideo:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.AdvVideo
                        ? widgetView.update(widget)
                        : new AdvVideoWidgetView(context, widget, stateStorage);
            case Promo:
                return widgetView != null && widgetView.getType() == BaseWidget.WidgetType.Promo
                        ? widgetView.update(widget)
                        : new PromoWidgetView(context, widget, stateStorage);
        }

        // Reached for any type that has no case above, such as WidgetType.Delete, so callers
        // receive null and must handle it.
        return null;
    }
}
