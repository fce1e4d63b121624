package app.audio;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Today's prayer times for the chosen city: the country Game.currentCounty and its city
 * Game.selectedRegion, under the convention Game.settingIndex. It also holds what the city screens
 * (this one, CountySelectScreen and OverlayScreen) share: the city from AudioPlayer's location
 * tables, the times from the sun's position, the bearing of the Kaaba and the drawing of their
 * rows (a label of /mth.da/3/mth.lb and a number in the digit font).
 */
final class ResultScreen extends Canvas {
    /**
     * Degrees below the horizon at dawn and at nightfall per convention (Game.settingIndex):
     * 0 18/17, 1 15/15, 2 19.5/17.5, 3 18.5 and nightfall 90 minutes after sunset (the 0 here),
     * 4 18/18. The afternoon time is when a shadow is its object's length plus the noon shadow.
     */
    private static final double[][] ANGLES = {{18, 17}, {15, 15}, {19.5, 17.5}, {18.5, 0}, {18, 18}};
    /** Local solar hours the six times are first taken at, to place the sun for each. */
    private static final double[] GUESS = {5, 6, 12, 13, 18, 18};
    private static final double KAABA_LAT = 21.4225;
    private static final double KAABA_LON = 39.8262;
    private static final double SQRT3 = 1.7320508075688772;
    /** Label rows: 0..5 the six times, 6 the bearing, 7 latitude, 8 longitude, 9 UTC offset. */
    private static final byte[][] LABELS = readLabels();

    /**
     * Set in replay mode: the times are a step to confirm, so select (ok) leaves the screen and
     * back does not.
     */
    boolean flagged;
    /** Dawn, sunrise, noon, afternoon, sunset and nightfall, minutes after midnight; -1 never. */
    int[] times;
    private Canvas back;

    ResultScreen(Canvas back) {
        setFullScreenMode(true);
        this.back = back;
        times = todayTimes(city());
    }

    protected final void paint(Graphics g) {
        Graphics view = drawFrame(flagged ? (byte) 1 : 0, flagged ? 0 : (byte) 3);
        drawTimes(view, times);
        g.drawImage(Game.buffer, 0, 0, 0);
    }

    protected final void keyPressed(int key) {
        switch (key) {
        case -7:
        case -22:
        case -11:
            if (!flagged) {
                Game.app.showScreen(back);
            }
            break;
        case -5:
        case -6:
        case -21:
            if (flagged) {
                Game.app.showScreen(back);
            }
            break;
        }
    }

    protected final void pointerPressed(int x, int y) {
        Game.app.inputHandler.pressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        if (Game.app.inputHandler.consumed) {
            return;
        }
        Game.app.inputHandler.released(x, y);
        keyPressed(InputHandler.keyOf(Game.app.inputHandler.getAction()));
    }

    /**
     * The chosen city: latitude and longitude in degrees (north and east positive) and the UTC
     * offset in hours. The tables' rows are the countries (the country list's row index), a row's
     * values its cities.
     */
    static double[] city() {
        int county = Game.currentCounty;
        double[] latitudes = AudioPlayer.getRegionCoordsA()[county];
        int region = region(latitudes.length);
        return new double[] {degrees(latitudes[region]), degrees(AudioPlayer.getRegionCoordsB()[county][region]),
                AudioPlayer.getOffsets()[county]};
    }

    /**
     * The chosen city's index among count cities. The region list keeps its old index when
     * another country is picked, so an index past this country's cities means its first.
     */
    private static int region(int count) {
        return Game.selectedRegion < count ? Game.selectedRegion : 0;
    }

    /** Degrees of a degrees.minutes value: 21.25 is 21 degrees 25 minutes. */
    static double degrees(double value) {
        int whole = (int) value;
        return whole + (value - whole) * 100 / 60;
    }

    /** The times of the device's date for the city, under Game.settingIndex. */
    static int[] todayTimes(double[] city) {
        Calendar now = Calendar.getInstance();
        return prayerTimes(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                city[0], city[1], city[2], Game.settingIndex);
    }

    /**
     * The six times of a date at latitude, longitude (degrees) and UTC offset (hours), in minutes
     * after midnight of the offset's clock, -1 where the sun never reaches the angle. The sun's
     * declination and the equation of time are taken at each time's first guess; a time is noon
     * minus or plus the hour angle at which the sun stands at the time's altitude.
     */
    static int[] prayerTimes(int year, int month, int day, double lat, double lon, double zone, int convention) {
        double[] angles = ANGLES[convention];
        if (month <= 2) {
            --year;
            month += 12;
        }
        int century = year / 100;
        // The Julian day at local solar midnight of the date.
        double midnight = Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + 2 - century
                + century / 4 - 1524.5 - lon / 360;
        double phi = Math.toRadians(lat);
        int[] result = new int[6];
        for (int i = 0; i < 6; ++i) {
            double d = midnight + GUESS[i] / 24 - 2451545.0;
            double anomaly = Math.toRadians(357.529 + 0.98560028 * d);
            double meanLongitude = 280.459 + 0.98564736 * d;
            double longitude = Math.toRadians(meanLongitude + 1.915 * Math.sin(anomaly) + 0.020 * Math.sin(2 * anomaly));
            double obliquity = Math.toRadians(23.439 - 0.00000036 * d);
            double declination = asin(Math.sin(obliquity) * Math.sin(longitude));
            double ascension = Math.toDegrees(atan2(Math.cos(obliquity) * Math.sin(longitude), Math.cos(longitude))) / 15;
            // The equation of time in hours, folded into -12..12.
            double equation = meanLongitude / 15 - ascension;
            equation -= 24 * Math.floor(equation / 24 + 0.5);
            double time = 12 - equation;
            if (i != 2) {
                double altitude;
                if (i == 0) {
                    altitude = -angles[0];
                } else if (i == 5) {
                    altitude = -angles[1];
                } else if (i == 3) {
                    altitude = Math.toDegrees(atan(1 / (1 + Math.tan(Math.abs(phi - declination)))));
                } else {
                    altitude = -0.833;
                }
                double cosHour = (Math.sin(Math.toRadians(altitude)) - Math.sin(phi) * Math.sin(declination))
                        / (Math.cos(phi) * Math.cos(declination));
                if (cosHour < -1 || cosHour > 1) {
                    result[i] = -1;
                    continue;
                }
                double hours = Math.toDegrees(acos(cosHour)) / 15;
                time += i < 2 ? -hours : hours;
            }
            int minutes = (int) Math.floor((time + zone - lon / 15) * 60 + 0.5);
            result[i] = (minutes % 1440 + 1440) % 1440;
        }
        if (angles[1] == 0) {
            result[5] = result[4] < 0 ? -1 : (result[4] + 90) % 1440;
        }
        return result;
    }

    /** The direction of the Kaaba from a place, whole degrees clockwise from north, 0..359. */
    static int qiblaBearing(double lat, double lon) {
        double phi = Math.toRadians(lat);
        double delta = Math.toRadians(KAABA_LON - lon);
        double bearing = Math.toDegrees(atan2(Math.sin(delta),
                Math.cos(phi) * Math.tan(Math.toRadians(KAABA_LAT)) - Math.sin(phi) * Math.cos(delta)));
        return ((int) Math.floor(bearing + 0.5) + 360) % 360;
    }

    /** The arc tangent (CLDC has none): reduced to below tan(15 degrees), then its series. */
    private static double atan(double x) {
        if (x < 0) {
            return -atan(-x);
        }
        if (x > 1) {
            return Math.PI / 2 - atan(1 / x);
        }
        boolean shifted = x > 2 - SQRT3;
        if (shifted) {
            x = (x * SQRT3 - 1) / (x + SQRT3);
        }
        double square = x * x;
        double term = x;
        double sum = x;
        for (int n = 3; n <= 15; n += 2) {
            term *= -square;
            sum += term / n;
        }
        return shifted ? sum + Math.PI / 6 : sum;
    }

    private static double atan2(double y, double x) {
        if (x > 0) {
            return atan(y / x);
        }
        if (x < 0) {
            return y < 0 ? atan(y / x) - Math.PI : atan(y / x) + Math.PI;
        }
        return y < 0 ? -Math.PI / 2 : Math.PI / 2;
    }

    private static double asin(double x) {
        return atan2(x, Math.sqrt(1 - x * x));
    }

    private static double acos(double x) {
        return atan2(Math.sqrt(1 - x * x), x);
    }

    /** Minutes as h:mm with two-digit hours: 330 is 05:30. */
    static String clock(int minutes) {
        StringBuffer text = new StringBuffer();
        int hours = minutes / 60;
        if (hours < 10) {
            text.append('0');
        }
        text.append(hours).append(':');
        if (minutes % 60 < 10) {
            text.append('0');
        }
        return text.append(minutes % 60).toString();
    }

    /**
     * Draws the city screens' frame into the back buffer: the background, the country as title,
     * the city's name on the first row and the soft keys left and right; returns its graphics.
     */
    static Graphics drawFrame(byte left, byte right) {
        Graphics g = Game.buffer.getGraphics();
        Game.app.background.drawBackground(g, false);
        Game.app.layoutMetrics.drawTitle(g, AudioPlayer.getCommandTable()[Game.currentCounty]);
        byte[][] cities = AudioPlayer.getPhraseTable()[Game.currentCounty];
        TextRenderer renderer = Game.app.textRenderer;
        renderer.setGraphics(g);
        renderer.setWidth(Game.screenWidth - 2 * Game.margin);
        renderer.setMode(1);
        renderer.setText(cities[region(cities.length)]);
        TextRenderer.setPosition(Game.margin, rowY(0));
        renderer.draw();
        Game.app.layoutMetrics.drawSoftKeys(g, left, (byte) 0, right);
        return g;
    }

    /** Top of content row n: row 0 is the city's name. */
    static int rowY(int row) {
        int textHeight = Game.app.textRenderer.textHeight;
        int digitHeight = Game.app.glyphFont.getCharHeight();
        return LayoutMetrics.headerHeight + 4 + row * ((textHeight > digitHeight ? textHeight : digitHeight) + 4);
    }

    /**
     * Content row n: the label at the line's leading (right) end and the number, if any, at its
     * other end in the digit font, after a minus stroke when negative.
     */
    static void drawRow(Graphics g, int row, int label, String number, boolean negative) {
        int y = rowY(row);
        TextRenderer renderer = Game.app.textRenderer;
        renderer.setGraphics(g);
        renderer.setWidth(Game.screenWidth - 2 * Game.margin);
        renderer.setMode(0);
        renderer.setText(LABELS[label]);
        TextRenderer.setPosition(Game.margin, y);
        renderer.draw();
        if (number != null) {
            GlyphFont font = Game.app.glyphFont;
            int x = Game.margin + 8;
            int top = y + (renderer.textHeight - font.getCharHeight()) / 2;
            font.drawText(g, number, x, top, (byte) 0, (byte) 0);
            if (negative) {
                g.setColor(0);
                g.drawLine(x - 6, top + font.getCharHeight() / 2, x - 2, top + font.getCharHeight() / 2);
            }
        }
    }

    /** The six times on rows 1..6; a time that never comes shows its label only. */
    static void drawTimes(Graphics g, int[] times) {
        for (int i = 0; i < 6; ++i) {
            drawRow(g, i + 1, i, times[i] < 0 ? null : clock(times[i]), false);
        }
    }

    /** The label rows of mth.lb: a count, then each row's length and glyph codes. */
    private static byte[][] readLabels() {
        byte[] data = InputHandler2.readResource("/mth.da/3/mth.lb");
        byte[][] rows = new byte[data[0]][];
        int at = 1;
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = new byte[data[at]];
            System.arraycopy(data, at + 1, rows[i], 0, rows[i].length);
            at += rows[i].length + 1;
        }
        return rows;
    }
}
