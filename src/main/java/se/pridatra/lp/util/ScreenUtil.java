package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.Labels;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.ui.Theme;

public abstract class ScreenUtil {
    // Cosine per whole degree, 0..359
    static final float[] COS_TABLE = new float[] {
		1.0f, 0.99985f, 0.99939f, 0.99863f, 0.99756f, 0.99619f, 0.99452f, 0.99255f, 0.99027f, 0.98769f,
		0.98481f, 0.98163f, 0.97815f, 0.97437f, 0.9703f, 0.96593f, 0.96126f, 0.9563f, 0.95106f, 0.94552f,
		0.93969f, 0.93358f, 0.92718f, 0.9205f, 0.91355f, 0.90631f, 0.89879f, 0.89101f, 0.88295f, 0.87462f,
		0.86603f, 0.85717f, 0.84805f, 0.83867f, 0.82904f, 0.81915f, 0.80902f, 0.79864f, 0.78801f, 0.77715f,
		0.76604f, 0.75471f, 0.74314f, 0.73135f, 0.71934f, 0.70711f, 0.69466f, 0.682f, 0.66913f, 0.65606f,
		0.64279f, 0.62932f, 0.61566f, 0.60182f, 0.58779f, 0.57358f, 0.55919f, 0.54464f, 0.52992f, 0.51504f,
		0.5f, 0.48481f, 0.46947f, 0.45399f, 0.43837f, 0.42262f, 0.40674f, 0.39073f, 0.37461f, 0.35837f,
		0.34202f, 0.32557f, 0.30902f, 0.29237f, 0.27564f, 0.25882f, 0.24192f, 0.22495f, 0.20791f, 0.19081f,
		0.17365f, 0.15643f, 0.13917f, 0.12187f, 0.10453f, 0.08716f, 0.06976f, 0.05234f, 0.0349f, 0.01745f,
		0.0f, -0.01745f, -0.0349f, -0.05234f, -0.06976f, -0.08716f, -0.10453f, -0.12187f, -0.13917f, -0.15643f,
		-0.17365f, -0.19081f, -0.20791f, -0.22495f, -0.24192f, -0.25882f, -0.27564f, -0.29237f, -0.30902f, -0.32557f,
		-0.34202f, -0.35837f, -0.37461f, -0.39073f, -0.40674f, -0.42262f, -0.43837f, -0.45399f, -0.46947f, -0.48481f,
		-0.5f, -0.51504f, -0.52992f, -0.54464f, -0.55919f, -0.57358f, -0.58779f, -0.60182f, -0.61566f, -0.62932f,
		-0.64279f, -0.65606f, -0.66913f, -0.682f, -0.69466f, -0.70711f, -0.71934f, -0.73135f, -0.74314f, -0.75471f,
		-0.76604f, -0.77715f, -0.78801f, -0.79864f, -0.80902f, -0.81915f, -0.82904f, -0.83867f, -0.84805f, -0.85717f,
		-0.86603f, -0.87462f, -0.88295f, -0.89101f, -0.89879f, -0.90631f, -0.91355f, -0.9205f, -0.92718f, -0.93358f,
		-0.93969f, -0.94552f, -0.95106f, -0.9563f, -0.96126f, -0.96593f, -0.9703f, -0.97437f, -0.97815f, -0.98163f,
		-0.98481f, -0.98769f, -0.99027f, -0.99255f, -0.99452f, -0.99619f, -0.99756f, -0.99863f, -0.99939f, -0.99985f,
		-1.0f, -0.99985f, -0.99939f, -0.99863f, -0.99756f, -0.99619f, -0.99452f, -0.99255f, -0.99027f, -0.98769f,
		-0.98481f, -0.98163f, -0.97815f, -0.97437f, -0.9703f, -0.96593f, -0.96126f, -0.9563f, -0.95106f, -0.94552f,
		-0.93969f, -0.93358f, -0.92718f, -0.9205f, -0.91355f, -0.90631f, -0.89879f, -0.89101f, -0.88295f, -0.87462f,
		-0.86603f, -0.85717f, -0.84805f, -0.83867f, -0.82904f, -0.81915f, -0.80902f, -0.79864f, -0.78801f, -0.77715f,
		-0.76604f, -0.75471f, -0.74314f, -0.73135f, -0.71934f, -0.70711f, -0.69466f, -0.682f, -0.66913f, -0.65606f,
		-0.64279f, -0.62932f, -0.61566f, -0.60182f, -0.58779f, -0.57358f, -0.55919f, -0.54464f, -0.52992f, -0.51504f,
		-0.5f, -0.48481f, -0.46947f, -0.45399f, -0.43837f, -0.42262f, -0.40674f, -0.39073f, -0.37461f, -0.35837f,
		-0.34202f, -0.32557f, -0.30902f, -0.29237f, -0.27564f, -0.25882f, -0.24192f, -0.22495f, -0.20791f, -0.19081f,
		-0.17365f, -0.15643f, -0.13917f, -0.12187f, -0.10453f, -0.08716f, -0.06976f, -0.05234f, -0.0349f, -0.01745f,
		-0.0f, 0.01745f, 0.0349f, 0.05234f, 0.06976f, 0.08716f, 0.10453f, 0.12187f, 0.13917f, 0.15643f,
		0.17365f, 0.19081f, 0.20791f, 0.22495f, 0.24192f, 0.25882f, 0.27564f, 0.29237f, 0.30902f, 0.32557f,
		0.34202f, 0.35837f, 0.37461f, 0.39073f, 0.40674f, 0.42262f, 0.43837f, 0.45399f, 0.46947f, 0.48481f,
		0.5f, 0.51504f, 0.52992f, 0.54464f, 0.55919f, 0.57358f, 0.58779f, 0.60182f, 0.61566f, 0.62932f,
		0.64279f, 0.65606f, 0.66913f, 0.682f, 0.69466f, 0.70711f, 0.71934f, 0.73135f, 0.74314f, 0.75471f,
		0.76604f, 0.77715f, 0.78801f, 0.79864f, 0.80902f, 0.81915f, 0.82904f, 0.83867f, 0.84805f, 0.85717f,
		0.86603f, 0.87462f, 0.88295f, 0.89101f, 0.89879f, 0.90631f, 0.91355f, 0.9205f, 0.92718f, 0.93358f,
		0.93969f, 0.94552f, 0.95106f, 0.9563f, 0.96126f, 0.96593f, 0.9703f, 0.97437f, 0.97815f, 0.98163f,
		0.98481f, 0.98769f, 0.99027f, 0.99255f, 0.99452f, 0.99619f, 0.99756f, 0.99863f, 0.99939f, 0.99985f
	};
    private static long timeOffset = 0;
    private static boolean timeOffsetValid = false;
    private static long timeOffsetUpdated = 0;
    private static final String[] fontImages = new String[] {
		"/largeTextImage.png", "/smallTextImage.png", "/tinyTextImage.png", "/largeSpeedTextImage.png", "/smallSpeedTextImage.png" 
	};
    private static final String[] nightFontImages = new String[] {
		"/largeTextImage_n.png", "/smallTextImage_n.png", "/tinyTextImage_n.png", "/largeSpeedTextImage.png", "/smallSpeedTextImage.png" 
	};
    private static Hashtable imageCache = new Hashtable();
    private static Image loadingImage = null;
    private static int guidanceBoxWidth = 0;
    private static final int[] tinyFontOffsets = new int[] { 
    	0, 8, 13, 21, 29, 37, 45, 53, 61, 69, 77, 79, 81, 88, 98, 104, 106, 113, 119, 125, 131, 137, 141, 144, 150 
    };
    private static final int[] smallFontOffsets = new int[] { 
    	0, 11, 18, 29, 40, 52, 63, 74, 85, 96, 107, 110, 113, 120, 130, 137, 139, 146, 153, 159, 166, 173, 177, 181, 188 
    };
    private static final int[] largeFontOffsets = new int[] { 
    	0, 11, 18, 29, 40, 52, 63, 74, 85, 96, 107, 110, 113, 123, 138, 148, 151, 163, 173, 182, 192, 202, 208, 214, 224 
    };
    private static final int[] smallSpeedFontOffsets = new int[] { 
    	0, 6, 9, 15, 21, 28, 34, 40, 46, 52, 58, 59, 63 
    };
    private static final int[] largeSpeedFontOffsets = new int[] { 
    	0, 25, 40, 66, 91, 118, 143, 169, 195, 220, 245, 250, 265 
    };


    public static String getMessage(int i) {        
        switch (i) {
            case 11:
                return "L'itin\u00e9raire est trop long.";
	    case 12:
                return "Impossible de calculer l'itin\u00e9raire.\n\nLa destination ne se trouve pas sur une route valid\u00e9e. Veuillez contr\u00f4ler que votre destination est situ\u00e9e sur une route navigable.";
            case 13:
		return "Impossible de calculer l'itin\u00e9raire.\n\nLe point de d\u00e9part n'est pas situ\u00e9 \u00e0 proximit\u00e9 d'une route valid\u00e9e ou la pr\u00e9cision de la position GPS est trop faible.\nV\u00e9rifiez la position du v\u00e9hicule ou essayez plus tard.";
	    case 14:
	    case 15:
	        return "Impossible de calculer l'itin\u00e9raire.\n\nIl n'existe aucune liaison navigable entre les points de d\u00e9part et d'arriv\u00e9e. Veuillez contr\u00f4ler les positions de vos points de d\u00e9part et d'arriv\u00e9e.";
	    case 20:
	    case 21:
	        return "Aucune adresse trouv\u00e9e.\n\nMerci de v\u00e9rifier l'orthographe de votre demande. Economisez du temps et augmentez vos chances de trouver une adresse en entrant les premi\u00e8res lettres du nom de la ville ou de l'adresse. Exemple : \u00ab Pari \u00bb au lieu de \u00ab Paris \u00bb et \u00ab Rivoli \u00bb au lieu de \u00ab Rue de Rivoli \u00bb.";
	    case 22:
	        return "Nom de rue non trouv\u00e9. V\u00e9rifiez l'orthographe. Gagnez du temps et augmentez vos chances de trouver des adresses en utilisant le code postal ou uniquement en tapant les premi\u00e8res lettres du nom de la rue. Exemple\u00a0: Par au lieu de Paris et 25 cham au lieu de 25 avenue des Champs-\u00c9lys\u00e9es.";
	    case 30:
	        return "Aucune adresse trouv\u00e9e.";
	    case 40:
	        return "Format de position non reconnu.";
	    case 60:
	        return "Vos informations de licence ne sont pas correctes. Vous devez re-saisir votre licence pour continuer \u00e0 utiliser Wisepilot.\n\nMerci de noter que votre licence ne peut \u00eatre utilis\u00e9e que sur un seul t\u00e9l\u00e9phone \u00e0 la fois.";
	    case 61:
	        return "Votre abonnement a expir\u00e9.\n\n" + fillPlaceholder("Prolongez votre abonnement en tapant '%1'.", "Prolonger");
	    case 62:
	        return "Enregistrement non accept\u00e9.\nContactez le support technique.";
	    case 63:
	        return "Un probl\u00e8me est apparu lors de l'authentification.\nVeuillez effectuer une nouvelle tentative.";
	    case 68:
	        return fillPlaceholder("Avant de pouvoir utiliser Wisepilot, vous devez activer votre autorisation en envoyant un SMS avec votre code d'activation au %1.", "+447700900000") + "\n\nWisepilot peut envoyer ce SMS pour vous automatiquement. L'autorisez-vous ?";
	    case 69:
	        return "Impossible de prolonger votre abonnement. Mauvais code!";
	    case 71:
	        return "Le service est temporairement d\u00e9sactiv\u00e9 pour maintenance.\n\nVeuillez effectuer une nouvelle tentative plus tard.";
	    case 72:
	        return "Cette version est trop ancienne. Veuillez la mettre \u00e0 jour!";
	    case 1000:
	    case 1001:
	        String str = "";

	        if (i == 1000) {
	            str = str + "Erreur de communication. \n\nEssayez ult\u00e9rieurement.";
	        }
	        else {                        
	            str = str + "Vos r\u00e9glages Internet ne sont pas corrects pour Wisepilot.";
	            String str2 = Labels.text;

	            if (str2 != null) {
	                str = str + "\n\n" + str2;
	            }

	            str = str + "\n\nPour plus de conseils sur la configuration Internet pour Wisepilot sur votre t\u00e9l\u00e9phone, consultez la page support sur support.example.";
	        }
	        return str;
	    case 1002:
	        return "Connexion impossible avec le serveur de navigation.\n\nV\u00e9rifiez vos param\u00e8tres Java.";
	    case 2000:
	        System.gc();
	        Lightpilot.logMessage("Util out of mem: " + Runtime.getRuntime().freeMemory() / 1024);
	        return "M\u00e9moire insuffisante pour Java";
        }
        return "Service indisponible.\n\nVeuillez r\u00e9essayer plus tard.";
    }

    public static Image getTintedImage(String pName, int tintColor) {
    	int width = 0; int height = 0;
    	Image img = null;
    	CacheEntry ce = null;
    	String cacheKey = "F#" + tintColor + pName;
    	
        if ((ce = (CacheEntry)imageCache.get(cacheKey)) == null) {
            synchronized (imageCache) {
            	if ((ce = (CacheEntry)imageCache.get(cacheKey)) == null) {
					loadingImage = getImage(pName);
					width = loadingImage.getWidth();
					height = loadingImage.getHeight();
					img = Image.createImage(width, height);
					Graphics g = img.getGraphics();
					g.setColor(tintColor);
					g.fillRect(0, 0, width, height);
					g.drawRegion(loadingImage, 0, 0, width, height, Sprite.TRANS_MIRROR, 0, 0, 0);
					loadingImage = null;
					imageCache.put(cacheKey, new CacheEntry(img));
	            }
	            else
	            	img = ce.image;
			}
        }
        else {
        	ce.touch();
            img = ce.image;
        }

        return img;
    }    
    
    public static Image getImage(String filename) {
    	Image img = null;
    	CacheEntry ce = null;        
    	
        if ((ce = (CacheEntry)imageCache.get(filename)) == null) {
            synchronized (imageCache) {
				if ((ce = (CacheEntry)imageCache.get(filename)) == null) {
					try {
						synchronized (Lightpilot.timerLock) {
							loadingImage = Image.createImage(filename);
						}
						img = loadingImage;
						loadingImage = null;
						imageCache.put(filename, new CacheEntry(img));
					}
					catch (Throwable t) {
						Lightpilot.logError("getImage " + filename, t);
					}
				}
				else
					img = ce.image;
			}
        }
		else {
			ce.touch();
			img = ce.image;
		}

		return img;
    }

    public static void evictStaleImages() {
        synchronized (imageCache) {
            Enumeration e = imageCache.keys();
            long val = System.currentTimeMillis() - 7000;
            CacheEntry ce;
            while (e.hasMoreElements()) {            	
            	Object key = e.nextElement();
				if ((ce = (CacheEntry)imageCache.get(key)).lastUsed < val) {
					ce.image = null;
					imageCache.remove(key);
				}
            }
        }
    }

    public static void removeImage(String pName) {
        imageCache.remove(pName);
    }

    public static int drawGuidanceIcon(Graphics g, int _speed, int _right, int _bottom) {
    	int icon_height = 0; int border = 0; int icon_width = 0;
    	int padding; String speed_text = "";
    	String image_name = Palette.nightMode ? "/guidanceIcons_n.png" : "/guidanceIcons.png";
    	Image img = getImage(image_name);
    	
    	icon_height = img.getHeight();
		border = 1;
		icon_width = img.getWidth() / 4;
		padding = 5;

		if (guidanceBoxWidth == 0) {
			guidanceBoxWidth = Math.max(measureBitmapText("188", 1), icon_width) + border + padding * 2;
        }

		speed_text = formatSpeed(_speed, false, false);
		int text_height = fontHeight(1);
		int content_height = Math.max(icon_height, 22);
		int box_height = content_height + text_height + padding * 3 + border * 2;
		int top = _bottom - box_height;
		int left = _right - guidanceBoxWidth;
		int center_x = left + ((guidanceBoxWidth + border) + 1) / 2;
		image_name = Palette.nightMode ? "/trafficCorner_n.png" : "/trafficCorner.png";
		Image corner_img = getImage(image_name);
		int corner = corner_img.getHeight() / 2;
		drawImageRegion(g, corner_img, 0, 0, corner, corner, left, top, 0);
		drawImageRegion(g, corner_img, 0, corner, corner, corner, left, (top + box_height) - corner, 0);
		g.setColor(Palette.palette[129]);
		g.fillRect(left + border, top + corner, corner, box_height - corner * 2);
		g.fillRect(left + corner, top + border, guidanceBoxWidth - corner, box_height - border * 2);
		g.setColor(Palette.palette[127]);

		for (int line = 0; line < border; line++) {
			g.drawLine(left + corner, top + line, left + guidanceBoxWidth, top + line);
			g.drawLine(left + corner, (top + box_height) - 1 - line, left + guidanceBoxWidth, (top + box_height) - 1 - line);
			g.drawLine(left + line, top + corner, left + line, (top + box_height) - corner);
        }

		drawImageFrame(g, img, 2, icon_width, 0, center_x - icon_width / 2, top + border + padding + (content_height - icon_height) / 2, 0);
		drawBitmapText(g, speed_text, center_x, (top + box_height) - border - text_height - padding, 1, true);        
        
        return top;
    }

    public static void drawCornerPanel(Graphics _graphics, int _left, int _top, int _panel_width, int _panel_height, int _upper_height, int _border, int _edge_color, int _upper_color, int _lower_color, String _image_name) {
    	int corner = 0;
    	Image img = getImage(_image_name);
		corner = img.getHeight() / 2;
		drawImageRegion(_graphics, img, corner, 0, corner, corner, (_left + _panel_width) - corner, _top, 0);
		drawImageRegion(_graphics, img, corner, corner, corner, corner, (_left + _panel_width) - corner, (_top + _panel_height) - corner, 0);
		_graphics.setColor(Palette.palette[_upper_color]);

		if (_upper_color == _lower_color) {
			_graphics.fillRect(_left, _top + corner, _panel_width - _border, _panel_height - corner * 2);
			_graphics.fillRect(_left, _top + _border, _panel_width - corner, corner - _border);
			_graphics.fillRect(_left, (_top + _panel_height) - corner, _panel_width - corner, corner - _border);
		}
		else {
			_graphics.fillRect(_left, _top + corner, _panel_width - _border, _upper_height - corner);
			_graphics.fillRect(_left, _top + _border, _panel_width - corner, corner - _border);
			_graphics.setColor(Palette.palette[_lower_color]);
			_graphics.fillRect(_left, _top + _upper_height, _panel_width - _border, (_panel_height - _upper_height) - corner);
			_graphics.fillRect(_left, (_top + _panel_height) - corner, _panel_width - corner, corner - _border);
		}

		_graphics.setColor(Palette.palette[_edge_color]);

		for (int line = 0; line < _border; line++) {
			_graphics.drawLine(_left, _top + line, (_left + _panel_width) - corner, _top + line);
			_graphics.drawLine(_left, (_top + _panel_height) - 1 - line, (_left + _panel_width) - corner, (_top + _panel_height) - 1 - line);
			_graphics.drawLine((_left + _panel_width) - 1 - line, _top + corner, (_left + _panel_width) - 1 - line, (_top + _panel_height) - corner);
        }
    }

    public static void drawVerticalGradientPanel(Graphics graphics, int x, int y, int width, int height, int topColor, int midColor, int bottomColor) {
        int topHeight = height / 3;

        drawGradientRect(graphics, x, y, width, topHeight, topColor, midColor);
        drawGradientRect(graphics, x, y + topHeight, width, height - topHeight, midColor, bottomColor);
    }

    public static void drawGradientRect(Graphics graphics, int x, int y, int width, int height, int fromIndex, int toIndex) {
        drawVerticalGradient(graphics, x, y, width, height, Palette.palette[fromIndex], Palette.palette[toIndex]);
    }

    public static void drawVerticalGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor) {
        int right = x + width;
        int steps = height - 1;
        int fromR = (fromColor & 0xff0000) >> 16;
        int fromG = (fromColor & 0xff00) >> 8;
        int fromB = fromColor & 0xff;
        int deltaR = ((toColor & 0xff0000) >> 16) - fromR;
        int deltaG = ((toColor & 0xff00) >> 8) - fromG;
        int deltaB = (toColor & 0xff) - fromB;

        for (int row = 0; row < height; row++) {
            graphics.setColor(fromR + deltaR * row / steps << 16 | fromG + deltaG * row / steps << 8 | fromB + deltaB * row / steps);
            graphics.drawLine(x, y + row, right, y + row);
        }
    }

    public static void drawSideGradientBox(Graphics graphics, int x, int y, int width, int height, int bevel, int fromIndex, int toIndex) {
        int fromColor = Palette.palette[fromIndex];
        int toColor = Palette.palette[toIndex];
        int right = x + width - 1;
        int bottom = y + height - 1;
        int steps = bevel - 1;
        int fromR = (fromColor & 0xff0000) >> 16;
        int fromG = (fromColor & 0xff00) >> 8;
        int fromB = fromColor & 0xff;
        int deltaR = ((toColor & 0xff0000) >> 16) - fromR;
        int deltaG = ((toColor & 0xff00) >> 8) - fromG;
        int deltaB = (toColor & 0xff) - fromB;

        for (int step = 0; step < bevel; step++) {
            graphics.setColor(fromR + deltaR * step / steps << 16 | fromG + deltaG * step / steps << 8 | fromB + deltaB * step / steps);
            graphics.drawLine(x + step, y + step, right, y + step);
            graphics.drawLine(x + step, y + step, x + step, bottom);
        }

        graphics.setColor(toColor);
        graphics.fillRect(x + bevel, y + bevel, width - bevel, height - bevel);
    }

    public static void drawShadedArc(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor) {
        int halfWidth = (width + 1) / 2;
        int steps = halfWidth - 1;
        int centerX = x + halfWidth - 1;
        int lineHeight = height;
        int bottom = y + lineHeight;
        int fromR = (fromColor & 0xff0000) >> 16;
        int fromG = (fromColor & 0xff00) >> 8;
        int fromB = fromColor & 0xff;
        int deltaR = ((toColor & 0xff0000) >> 16) - fromR;
        int deltaG = ((toColor & 0xff00) >> 8) - fromG;
        int deltaB = (toColor & 0xff) - fromB;

        for (int column = 0; column < halfWidth; column++) {
            int angle = 90 * column / steps;
            int weight = (int) (1000F * COS_TABLE[angle]);

            graphics.setColor(fromR + deltaR * weight / 1000 << 16 | fromG + deltaG * weight / 1000 << 8 | fromB + deltaB * weight / 1000);
            graphics.drawLine(centerX + column, y, centerX + column, bottom);

            if (column > 0) {
                graphics.drawLine(centerX - column, y, centerX - column, bottom);
            }
        }
    }

    public static void drawBevelBox(Graphics _graphics, int _x, int _y, int _box_width, int _box_height, int _edge_color, int _inner_color, int _shadow_color) {
        _graphics.setColor(Palette.palette[_inner_color]);
        _graphics.fillRect(_x + 1, _y + 1, _box_width - 1, _box_height - 1);
        _graphics.setColor(Palette.palette[_edge_color]);
        _graphics.drawLine(_x, _y + 1, _x, (_y + _box_height) - 1);
        _graphics.drawLine(_x + 1, _y, (_x + _box_width) - 1, _y);
        _graphics.drawLine(_x + _box_width, _y + 1, _x + _box_width, (_y + _box_height) - 1);
        _graphics.drawLine(_x + 1, _y + _box_height, (_x + _box_width) - 1, _y + _box_height);
        _graphics.drawLine(_x + 1, _y + 1, _x + 1, _y + 1);
        _graphics.drawLine(_x + 1, (_y + _box_height) - 1, _x + 1, (_y + _box_height) - 1);
        _graphics.drawLine((_x + _box_width) - 1, _y + 1, (_x + _box_width) - 1, _y + 1);
        _graphics.drawLine((_x + _box_width) - 1, (_y + _box_height) - 1, (_x + _box_width) - 1, (_y + _box_height) - 1);

        if (_shadow_color != -1 && Palette.palette[_shadow_color] != -1) {
            _graphics.setColor(Palette.palette[_shadow_color]);
            _graphics.drawLine(_x + _box_width + 1, _y + 2, _x + _box_width + 1, _y + _box_height);
            _graphics.drawLine(_x + 2, _y + _box_height + 1, _x + _box_width, _y + _box_height + 1);
            _graphics.drawLine(_x + _box_width, _y + _box_height, _x + _box_width, _y + _box_height);
        }
    }

    public static void drawCornerButton(Graphics _graphics, int _x, int _y, int _width, int _height, int _size, int _line_color, int _fill_color, String _image) {
        drawFourCornerPanel(_graphics, _x, _y, _width, _height, _height / 2, _size, _line_color, _fill_color, _fill_color, _image);
    }

    public static void drawFourCornerPanel(Graphics _graphics, int _x, int _y, int _width, int _height, int _arclength, int _size, int _line_color, int _fill_color, int _or_fill_color, String _image) {
    	int corner = 0; int corners = 0; int borders = 0;
        Image img = getImage(_image);
        corner = img.getHeight() / 2;
        corners = corner * 2;
        borders = _size * 2;
        drawImageRegion(_graphics, img, 0, 0, corner, corner, _x, _y, 0);
        drawImageRegion(_graphics, img, corner, 0, corner, corner, (_x + _width) - corner, _y, 0);
        drawImageRegion(_graphics, img, 0, corner, corner, corner, _x, (_y + _height) - corner, 0);
        drawImageRegion(_graphics, img, corner, corner, corner, corner, (_x + _width) - corner, (_y + _height) - corner, 0);
        _graphics.setColor(Palette.palette[_fill_color]);
        
        if (_fill_color == _or_fill_color) {
            _graphics.fillRect(_x + _size, _y + corner, _width - borders, _height - corners);
            _graphics.fillRect(_x + corner, _y + _size, _width - corners, corner - _size);
            _graphics.fillRect(_x + corner, (_y + _height) - corner, _width - corners, corner - _size);
        }
        else {
            _graphics.fillRect(_x + _size, _y + corner, _width - borders, _arclength - corner);
            _graphics.fillRect(_x + corner, _y + _size, _width - corners, corner - _size);
            _graphics.setColor(Palette.palette[_or_fill_color]);
            _graphics.fillRect(_x + _size, _y + _arclength, _width - borders, (_height - _arclength) - corner);
            _graphics.fillRect(_x + corner, (_y + _height) - corner, _width - corners, corner - _size);
        }

        _graphics.setColor(Palette.palette[_line_color]);

        for (int line = 0; line < _size; line++) {
            _graphics.drawLine(_x + corner, _y + line, (_x + _width) - corner, _y + line);
            _graphics.drawLine(_x + corner, (_y + _height) - 1 - line, (_x + _width) - corner, (_y + _height) - 1 - line);
            _graphics.drawLine(_x + line, _y + corner, _x + line, (_y + _height) - corner);
            _graphics.drawLine((_x + _width) - 1 - line, _y + corner, (_x + _width) - 1 - line, (_y + _height) - corner);
        }
    }

    public static void drawTopCornerPanel(Graphics graphics, int x, int y, int width, int height, int lineColor, int fillColor, String s) {
        Image image = getImage(s);
        int corner = image.getHeight() / 2;
        int corners = corner * 2;

        drawImageRegion(graphics, image, 0, 0, corner, corner, x, y, 0);
        drawImageRegion(graphics, image, corner, 0, corner, corner, (x + width) - corner, y, 0);
        graphics.setColor(Palette.palette[fillColor]);
        graphics.fillRect(x + 1, y + corner, width - 2, height - corner + 1);
        graphics.fillRect(x + corner, y + 1, width - corners, corner - 1);
        graphics.setColor(Palette.palette[lineColor]);
        graphics.drawLine(x + corner, y, (x + width) - corner, y);
        graphics.drawLine(x, y + corner, x, y + height);
        graphics.drawLine((x + width) - 1, y + corner, (x + width) - 1, y + height);
    }

    public static int passThrough(int type) { return type; }

    public static String encodeUrl(String text) { return percentEncode(text); }
    
    private static String percentEncode(String s)
    {
        StringBuffer sb = new StringBuffer();
        
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            dos.writeUTF(s);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            bais.read(); bais.read(); // Skip length field.

            for (int ch = bais.read(); ch >= 0; ch = bais.read())
            {
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') ||
                    (ch >= '0' && ch <= '9') || ch == '.' || ch == '-' ||
                    ch == '*' || ch == '_')
                {
                    sb.append((char) ch);
                }
                else if (ch == ' ')
                {
                    sb.append('+');
                }
                else if (ch != '#')
                {
                    if (ch < 128) // One-byte.
                    {
                        appendPercentByte(ch, sb);
                    }
                    else if (ch < 224) // Two-byte.
                    {
                        appendPercentByte(ch, sb);
                        appendPercentByte(bais.read(), sb);
                    }
                    else if (ch < 240) // Three-byte.
                    {
                        appendPercentByte(ch, sb);
                        appendPercentByte(bais.read(), sb);
                        appendPercentByte(bais.read(), sb);
                    }
                }
            }
        }
        catch (IOException ioe)
        {
            ;
        }
        return sb.toString();
    }
    
    private static void appendPercentByte(int num, StringBuffer sb)
    {
        sb.append('%');
        
        if (num < 16) sb.append('0');
        sb.append(Integer.toHexString(num));
    }
    
    public static final float cosAbsDegrees(float degrees)
    {
        if (degrees < 0)
        {
            degrees = -degrees;
        }
        return COS_TABLE[(int) degrees];
    }
    
    public static final float cosDegrees(float degrees)
    {
        int int_degrees = (int) degrees;
        if (int_degrees < 0)
        {
            int_degrees += 360;
        }
        else if (int_degrees >= 360)
        {
            int_degrees -= 360;
        }
        
        return COS_TABLE[int_degrees];
    }
    
    public static final float sinDegrees(float degrees)
    {
        
        if (degrees < 0)
        {
            degrees += 270;
        }
        else
        {
            degrees -= 90;
        }
        return cosDegrees(degrees);
    }

    public static int headingDegrees(float x, float y)
    {
        if (x + y == x) // y is zero or too small to change x
        {
            return (x >= 0) ? 90 : -90;
        }
        
        int result = (int)radToDeg((float)atanApprox(x / y));
        
        if (y < 0)
        {
            if (result <= 0)
            {
                result += 180;
            }
            else
            {
                result -= 180;
            }
        }
        return result;
    }

    public static final boolean equalsNullSafe(Object obj1, Object obj2)
    {
        return (obj1 == null) ? obj2 == null : obj1.equals(obj2);
    }

    public static final void drawCross(Graphics graphics, int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
        graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        graphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
    }
    
    public static final void drawScrollbar(Graphics graphics, int y, int height, int x, int bar_offset, int bar_height,
        int colorIndex1, int colorIndex2, int colorIndex3)
    {
        bar_height++;
        int y2 = y + Math.min(bar_offset, height - bar_height);
        int y1 = y2 + bar_height;
        int bar_width = Theme.scrollbarWidth;
        
        int x1 = x + (bar_width - 1) / 2;
        graphics.setColor(Palette.palette[colorIndex3]);

        if (y2 - 3 >= y)
        {
            graphics.drawLine(x1, y, x1, y2 - 3);
        }
        if (y + height >= y1 + 3)
        {
            graphics.drawLine(x1, y1 + 3, x1, y + height);
        }
        
        drawScrollbarThumb(graphics, x, y2, bar_width, bar_height, colorIndex1, colorIndex2);
    }

    private static void drawScrollbarThumb(Graphics graphics, int x, int y, int width, int height, int fromIndex, int toIndex)
    {
        int fromColor = Palette.palette[fromIndex];
        int toColor = Palette.palette[toIndex];
        int y1 = y + height;
        int max_w = width - 1;
        
        int from_r = (fromColor & 0xff0000) >> 16;
        int from_g = (fromColor & 0xff00) >> 8;
        int from_b = fromColor & 0xff;
        int r = ((toColor & 0xff0000) >> 16) - from_r;
        int g = ((toColor & 0xff00) >> 8) - from_g;
        int b = (toColor & 0xff) - from_b;
        
        for (int i = 0; i < width; i++)
        {
            graphics.setColor((from_r + r * i / max_w) << 16 |
                (from_g + g * i / max_w) << 8 |
                (from_b + b * i / max_w));
            
            if (i == 0 || i == width - 1)
            {
                graphics.drawLine(x + i, y + 1, x + i, y1 - 1);
            }
            else
            {
                graphics.drawLine(x + i, y, x + i, y1);
            }
        }
    }
    
    public static final String compassPoint(int degrees)
    {
        if (degrees < 0)
        {
            degrees += 360;
        }

        if (degrees > 22 && degrees < 67)
        {
            return "Nord-Est";
        }
        else if (degrees >= 67 && degrees <= 112)
        {
            return "Nord";
        }
        else if (degrees > 112 && degrees < 157)
        {
            return "Nord-Ouest";
        }
        else if (degrees >= 157 && degrees <= 202)
        {
            return "Ouest";
        }
        else if (degrees > 202 && degrees < 247)
        {
            return "Sud-Ouest";
        }
        else if (degrees >= 247 && degrees <= 292)
        {
            return "Sud";
        }
        else if (degrees > 292 && degrees < 337)
        {
            return "Sud-Est";
        }
        else
        {
            return "Est";            
        }
    }
    
    public static void sortVector(Vector v, int type)
    {
        ValueScorer insertedItem = null;
        Object earlierItem = null;
        
        int len = v.size();
        int i, j;
        
        for (i = 1; i < len; ++i)
        {
            j = i;
            insertedItem = (ValueScorer) v.elementAt(i);
            earlierItem = v.elementAt(j - 1);
            while (j != 0 && insertedItem.score(earlierItem, type) < 0)
            {
                v.setElementAt(earlierItem, j);
                --j;
                
                if (j != 0)
                {
                    earlierItem = v.elementAt(j - 1);
                }
            }
            v.setElementAt(insertedItem, j);
        }
    }
    
    public static void sortArray(ValueScorer[] arr, int type)
    {
        ValueScorer insertedItem = null, earlierItem = null;
        
        int len = arr.length;
        int i, j;
        
        for (i = 1; i < len; ++i)
        {
            j = i;
            insertedItem = arr[i];
            earlierItem = arr[j - 1];
            while (j != 0 && insertedItem.score(earlierItem, type) < 0)
            {
                arr[j] = earlierItem;
                --j;
                
                if (j != 0)
                {
                    earlierItem = arr[j - 1];
                }
            }
            arr[j] = insertedItem;
        }        
    }
    
    public static final void drawButton(Graphics _graphics, boolean highlighted, int x, int y, int width, int height)
    {
        if (highlighted)
        {
            x -= 1;
            y -= 1;
            width += 2;
            height += 2;            
            drawFourCornerPanel(_graphics, x, y, width, height, height / 2, 2, 29, 25, 26, "/selectedButtonCorner.png");
        }
        else
        {
            drawFourCornerPanel(_graphics, x, y, width, height, height / 2, 1, 24, 20, 21, "/normalButtonCorner.png");
        }
    }
    
    public static final void drawCompassArrow(Graphics graphics, int center_x, int center_y, int radius, int angle_degrees)
    {
        int arrow_angle = 143;
        int tip_x = center_x - (int)(radius * sinDegrees(angle_degrees));
        int tip_y = center_y - (int)(radius * cosDegrees(angle_degrees));
        int left_x = center_x - (int)(radius * sinDegrees(angle_degrees - arrow_angle));
        int left_y = center_y - (int)(radius * cosDegrees(angle_degrees - arrow_angle));
        int mid_x = center_x;
        int mid_y = center_y;
        int right_x = center_x - (int)(radius * sinDegrees(angle_degrees + arrow_angle));
        int right_y = center_y - (int)(radius * cosDegrees(angle_degrees + arrow_angle));
        
        graphics.setColor(Palette.palette[117]);
        graphics.fillTriangle(tip_x, tip_y, left_x, left_y, mid_x, mid_y);

        graphics.setColor(Palette.palette[118]);
        graphics.fillTriangle(tip_x, tip_y, right_x, right_y, mid_x, mid_y);

        graphics.setColor(Palette.palette[114]);
        graphics.drawLine(tip_x, tip_y, left_x, left_y);
        graphics.drawLine(left_x, left_y, mid_x, mid_y);
        graphics.drawLine(mid_x, mid_y, right_x, right_y);
        graphics.drawLine(right_x, right_y, tip_x, tip_y);
        
    }
    
    public static final String formatDistance(int meters)
    {
        if (Settings.imperialUnits)
        {
            int miles = meters / 1609;
            if (miles > 10)
            {
                return Integer.toString(miles) + " mi";
            }
            else if (miles >= 1)
            {
                miles = meters / 161;
                int wholeMiles = miles / 10;
                return Integer.toString(wholeMiles) + "." + (miles - wholeMiles * 10) + " mi";
            }
            else
            {
                int yards = meters * 1094 / 1000;
                if (yards > 400)
                {
                    return Integer.toString(yards / 100) + "00 yds";
                }
                else if (yards > 100)
                {
                    return Integer.toString(50 * (yards / 50)) + " yds";
                }
                else if (yards >= 10)
                {
                    return Integer.toString(yards / 10) + "0 yds";
                }
                return "0 yds";
            }
        }
        else
        {
            if (meters > 10000)
            {
                int km = meters / 1000;
                return Integer.toString(km) + " km";
            }
            else if (meters > 1000)
            {
                int km = meters / 1000;
                int dec = (meters - km * 1000) / 100;
                return Integer.toString(km) + "." + dec + " km";
            }
            else
            {
                if (meters > 400)
                {                
                    return Integer.toString(meters / 100) + "00 m";
                }
                else if (meters > 100)
                {
                    return Integer.toString(50 * (meters / 50)) + " m";
                }
                else if (meters >= 10)
                {
                    return Integer.toString(meters / 10) + "0 m";
                }
                return "0 m";
            }
        }
    }
    
    public static String getGpsIntervalText()
    {
        String retVal = null;
        
        if (Settings.reportInterval < Long.MAX_VALUE && Settings.reportInterval > 0)
        {
            String intervalText = "GPS position reported to server every: ";
            
            if (Settings.reportInterval >= 60000L)
            {
                retVal = intervalText + "" + (Settings.reportInterval / 60000L) + " min";
            }
            else
            {
                retVal = intervalText + "" + (Settings.reportInterval / 1000L) + " sec";                
            }
        }
        
        return retVal;
    }
    
    public static final String formatDistanceShort(int meters, boolean nautical)
    {
        StringBuffer buf = new StringBuffer(20);
        if (nautical)
        {            
            meters = meters / 185;
            buf.append(meters / 10);
            if (meters < 1000)
            {
                buf.append(".").append(meters % 10);
            }
            buf.append(" nm");
        }
        else if (Settings.imperialUnits)
        {
            int miles = meters / 1609;
            if (miles > 10)
            {
                buf.append(miles);
                buf.append(" mi");
            }
            else if (miles >= 1)
            {
                int tenths = meters / 161;
                
                int wholeMiles = tenths / 10;
                int tenthDigit = tenths - wholeMiles * 10;
                
                buf.append(wholeMiles);
                buf.append(".");
                buf.append(tenthDigit);
                buf.append(" mi");
            }
            else
            {
                buf.append(meters * 1094 / 1000);
                buf.append(" yds");                
            }
        }
        else
        {
            if (meters > 10000)
            {
                buf.append(meters / 1000);
                buf.append(" km");                
            }
            else if (meters >= 1000)
            {
                int km = meters / 1000;
                int dec = (meters - km * 1000) / 100;

                buf.append(km);
                buf.append(".");
                buf.append(dec);
                buf.append(" km");
            }
            else
            {                
                buf.append(meters);
                buf.append(" m");
            }
        }
        return buf.toString();
    }
    
    public static String formatSpeed(int speed, boolean decAccuracy, boolean appendUnit)
    {
        // decAccuracy == one decimal
        String retVal = null;
        
        if (speed == -1)
        {
            retVal = "-";
        }
        else
        {            
            if (Settings.imperialUnits)
            {
                speed *= 62;
                speed /= 100;
            }
            if (speed < 100 && decAccuracy)
            {
                int wholeSpeed = speed / 10;
                
                retVal = wholeSpeed + "." + (speed - wholeSpeed * 10);
            }
            else
            {
                retVal = Integer.toString((speed + 5) / 10);
            }
        }
        if (appendUnit)
        {
            retVal += Settings.imperialUnits ? " mph" : " km/h";
        }
        return retVal;
    }
    
    public static String formatSpeedRounded(int speed, boolean appendUnit)
    {
        if (Settings.imperialUnits)
        {
            speed *= 62;
            speed /= 100;
        }
        
        String retVal = Integer.toString((((speed + 2) / 5) * 5));
        
        if (appendUnit)
        {
            retVal += Settings.imperialUnits ? " mph" : " km/h";
        }
        return retVal;
    }
    
    public static final String formatDuration(int seconds, boolean no_seconds, int precision)
    {
        int minutes = seconds / 60;
        int hours = minutes / 60;        
        seconds -= minutes * 60;
        minutes -= hours * 60;
        
        StringBuffer buf = new StringBuffer(6);
        
        if (hours == 0 && precision != 0 && !no_seconds)
        {
            buf.append(minutes);
            buf.append(" ").append("mn");
        }
        else
        {
            buf.append(hours).append(minutes < 10 ? ":0" : ":").append(minutes);
            if ((minutes == 0 && hours == 0 || precision == 0) && precision != 1)
            {
                buf.append(seconds < 10 ? ":0" : ":").append(seconds);
            }
        }
        return buf.toString();
    }
    
    public static final String formatClockTime(int seconds)
    {
        Calendar cal = Calendar.getInstance();
        
        if (cal != null)
        {
            long now = cal.getTime().getTime();
            long target = now + getTimeOffset() + seconds * 1000L;

            Date d = new Date(target);
            
            cal.setTime(d);
            
            return formatTime(cal);
        }
        return "";
    }
    
    public static long getTimeOffset()
    {
        Calendar cal = Calendar.getInstance();
        
        if (cal != null)
        {
            cal.getTime().getTime();

            return timeOffset;
        }        
        return 0L;
    }

    public static final String formatDate(Calendar cal, boolean displayTime)
    {
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);        
        
        String monthStr = (month < 10 ? "0" : "") + month;
        
        String dayStr = (day < 10 ? "0" : "") + day;

        String tempLabel = null;
        tempLabel = cal.get(Calendar.YEAR) + "-" + monthStr + "-" + dayStr;

        if (displayTime)
        {
            tempLabel += " " + formatTime(cal);
        }

        return tempLabel;
    }
    
    public static final String formatTime(Calendar cal)
    {
        int minutes = cal.get(Calendar.MINUTE);        
        int hours = 0;
        StringBuffer time_sb = new StringBuffer(8);

        if (Settings.twelveHourClock)
        {          
            hours = cal.get(Calendar.HOUR);
            if (hours == 0)
            {
                hours = 12;
            }
        }
        else
        {
            hours = cal.get(Calendar.HOUR_OF_DAY);
        }
        time_sb.append(hours).append(minutes < 10 ? ":0" : ":").append(minutes);

        if (Settings.twelveHourClock)
        {            
            time_sb.append(cal.get(Calendar.AM_PM) == Calendar.AM ? " am" : " pm");
        }
        return time_sb.toString();
    }
    
    public static String capitalize(String str)
    {
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }
    
    public static String replaceFirstOccurrence(String str, String old_str, String new_str)
    {
        int index = str.indexOf(old_str);
        
        if (index != -1)
        {
            str = str.substring(0, index) + new_str + str.substring(index + old_str.length());
        }
        return str;
    }
    
    public static String fillPlaceholder(String str, String value)
    {
        return replaceFirstOccurrence(str, "%1", value);
    }
    
    public static String fillPlaceholders(String str, String value1, String value2)
    {
        str = replaceFirstOccurrence(str, "%1", value1);
        str = replaceFirstOccurrence(str, "%2", value2);
       
        return str;
    }
    
    public static String digitMarker(int ch)
    {
        return (ch >= '0' && ch <= '9') ? "" : null;
    }
    
    public static String toUpperCaseLocalized(String str)
    {
        char[] charArray = str.toCharArray();
        
        for (int i = 0; i < charArray.length; ++i)
        {
            if (charArray[i] < 128)
            {
                charArray[i] = Character.toUpperCase(charArray[i]);
            }
            else
            {
                if (charArray[i] >= 1072 && charArray[i] <= 1103)
                {
                    charArray[i] -= (1072 - 1040);
                }
                else if (charArray[i] >= 1104 && charArray[i] <= 1119)
                {
                    charArray[i] -= (1104 - 1024);
                }
                else
                {
                    switch (charArray[i])
                    {
                        case 261:
                            charArray[i] = 260;
                        break;

                        case 263:
                            charArray[i] = 262;
                        break;

                        case 281:
                            charArray[i] = 280;                            
                        break;

                        case 322:
                            charArray[i] = 321;
                        break;

                        case 324:
                            charArray[i] = 323;
                        break;

                        case 243:
                            charArray[i] = 211;
                        break;
                        
                        case 347:
                            charArray[i] = 346;
                        break;

                        case 378:
                            charArray[i] = 377;                            
                        break;

                        case 380:
                            charArray[i] = 379;                            
                        break;

                        default:
                            charArray[i] = Character.toUpperCase(charArray[i]);
                    }
                }                
            }
        }
        return new String(charArray);
    }
    
    public static String twoDigitYear(int year)
    {
        String val = "" + year;        
        return val.length() < 2 ? "0" + val : val.length() > 2 ? val.substring(2) : val;
    }
    
    public static String ordinalWord(int i)
    {
        switch (i)
        {
            case 1: return "premier";
            case 2: return "deuxi\u00e8me";
            case 3: return "troisi\u00e8me";
            case 4: return "quatri\u00e8me";
            case 5: return "cinqui\u00e8me";
            case 6: return "sixi\u00e8me";
            case 7: return "septi\u00e8me";
            default:
                return "huiti\u00e8me";
        }
    }
    
    public static Image getSubImage(Image image, int x, int y, int w, int h, int rotation)
    {
        return Image.createImage(image, x, y, w, h, Sprite.TRANS_NONE);
    }
    
    public static final void drawSelectableIcon(Graphics graphics, int x, int y, String name, boolean selected, int anchor)
    {
        StringBuffer name_sb = new StringBuffer();
        name_sb.append("/");
        name_sb.append(name);
        
        if (selected)
        {
            name_sb.append("_selected.png");
        }
        else
        {
            name_sb.append(".png");
        }
        
        graphics.drawImage(getImage(name_sb.toString()), x, y, anchor);
    }

    public static final void drawIcon(Graphics graphics, int x, int y, String name, int anchor)
    {
        StringBuffer name_sb = new StringBuffer();
        name_sb.append("/");
        name_sb.append(name);
        name_sb.append(".png");
        
        graphics.drawImage(getImage(name_sb.toString()), x, y, anchor);
    }

    public static final void drawImageByName(Graphics graphics, String name, int frame, int width, int offset, int x, int y, int anchor)
    {
        Image image = getImage(name);
        
        drawImageFrame(graphics, image, frame, width, offset, x, y, anchor);
    }

    public static final void drawImageFrame(Graphics graphics, Image image, int frame, int width, int offset, int x, int y, int anchor)
    {
        int frame_x = offset + frame * width;
        
        drawImageRegion(graphics, image, frame_x, 0, width, image.getHeight(), x, y, anchor);
    }

    public static final void drawImageRegion(Graphics graphics, Image image, int x_src, int y_src, int width, int height, int x_dest,
        int y_dest, int anchor)
    {
        graphics.drawRegion(image, x_src, y_src, width, height, Sprite.TRANS_NONE, x_dest, y_dest, anchor);
    }
    
    public static boolean sendSms(String message, String number, int port)
    {
        Lightpilot.logMessage("send SMS to " + number + (port > 0 ? (":" + port) : ""));
        boolean retVal = false;
        
        try
        {
            if (port > 0)
            {
                number += ":" + port;
            }
            
            MessageConnection conn = (MessageConnection) Connector.open("sms://" + number);
            try
            {
                TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            
                msg.setPayloadText(message);
                conn.send(msg);
            }
            finally
            {
                conn.close();
            }
            
            retVal = true;
        }
        catch (Throwable ioe)
        {
            Lightpilot.logError("Could not send SMS", ioe);
        }
        
        return retVal;
    }
    
    public static void callPhone(String number)
    {
        try
        {
            StringBuffer number_sb = new StringBuffer(number.length());
            char ch;
            for (int i = 0, max = number.length(); i < max; ++i)
            {
                ch = number.charAt(i);
                if (Character.isDigit(ch) ||
                    (number_sb.length() == 0 && ch == '+'))
                {
                    number_sb.append(ch);
                }
            }
            
            String path = "tel:" + number_sb.toString();
            Lightpilot.instance.platformRequest(path);
        }
        catch (Throwable t)
        {
            Lightpilot.logError("Call", t);
        }
    }
    
    public static void openUrl(String url)
    {
        try
        {
            Lightpilot.instance.platformRequest(url);
        }
        catch (Throwable t)
        {
            Lightpilot.logError("Open " + url, t);
        }
    }
    
    public static String stripPhoneFormatting(String number)
    {
        int len = number.length();
        StringBuffer buf = new StringBuffer(len);
        for (int i = 0; i < len; ++i)
        {
            char ch = number.charAt(i);
            if (ch != ' ' && ch != '-' && ch != '\n' && ch != '\u000b' && ch != '\r')
            {
                buf.append(ch);
            }
        }
        return buf.toString();
    }
    
    public static final boolean objectsEqual(Object first, Object second)
    {
        return first == null ? second == null : first.equals(second);
    }
    
    public static final void drawEmptyCanvas(Canvas cnvs) {}
    public static final void drawEmptyCanvasText(Canvas cnvs, String text) {}

    public static void drawCarMarker(Graphics graphics, int heading, int center_x, int center_y, int size,
                                     boolean walking, boolean classicIcon)
    {
        if (walking)
        {
            if (classicIcon)
            {
                drawIcon(graphics, center_x, center_y, "pedestrian2_22x22", Graphics.VCENTER | Graphics.HCENTER);
            }
            else
            {
                Image img = getImage("/pedestrian.png");
                graphics.drawImage(img, center_x, center_y + img.getHeight() / 8, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        else
        {
            if (heading == -1)
            {
                drawIcon(graphics, center_x, center_y, "mapCar_22x22", Graphics.VCENTER | Graphics.HCENTER);
            }
            else
            {
                if (classicIcon)
                {
                    drawIcon(graphics, center_x, center_y, "car2_22x22", Graphics.VCENTER | Graphics.HCENTER);
                }
                else
                {
                    int radius = size;
                
                    int left_back_x = center_x + (int) (radius * cosDegrees(heading) * 1.5f);
                    int left_back_y = center_y - (int) (radius * sinDegrees(heading) * 1.5f);

                    int right_back_x = center_x - (int) (radius * cosDegrees(heading) * 0.3f);
                    int right_back_y = center_y + (int) (radius * sinDegrees(heading) * 0.3f);

                    int left_front_x = center_x + (int) (radius * cosDegrees(heading + 135));
                    int left_front_y = center_y - (int) (radius * sinDegrees(heading + 135));

                    int right_front_x = center_x + (int) (radius * cosDegrees(heading - 135));
                    int right_front_y = center_y - (int) (radius * sinDegrees(heading - 135));

                    if (heading == 90)
                    {
                        right_front_x = center_x + (center_x - left_front_x);
                        right_front_y = left_front_y;
                    }

                    // fill
                    graphics.setColor(Palette.palette[142]);
                    graphics.fillTriangle(left_back_x, left_back_y, right_front_x, right_front_y, right_back_x, right_back_y);

                    graphics.setColor(Palette.palette[141]);
                    graphics.fillTriangle(left_back_x, left_back_y, left_front_x, left_front_y, right_back_x, right_back_y);

                    // line
                    graphics.setColor(Palette.palette[143]);

                    graphics.drawLine(left_back_x, left_back_y, left_front_x, left_front_y);
                    graphics.drawLine(left_front_x, left_front_y, right_back_x, right_back_y);
                    graphics.drawLine(right_back_x, right_back_y, right_front_x, right_front_y);
                    graphics.drawLine(right_front_x, right_front_y, left_back_x, left_back_y);
                }
            }
        }
    }

    public static void drawBitmapText(Graphics graphics, String text, int x, int y, int fontIndex, boolean center_x)
    {
        String image_name = Palette.nightMode ? nightFontImages[fontIndex] : fontImages[fontIndex];

        Image img = getImage(image_name);
        int image_height = img.getHeight();
        int[] offsets = fontOffsets(fontIndex);
        int max = text.length();        
        String char_str = fontChars(fontIndex);
        
        char ch;
        char prev_ch = ' ';
        if (center_x)
        {
            x -= measureBitmapText(text, fontIndex) / 2;
        }
        
        for (int i = 0; i < max; ++i)
        {
            ch = text.charAt(i);
            
            if (ch == ' ')
            {
                x += image_height / 4;
            }
            else
            {
                int index = char_str.indexOf(ch);            

                if (index > -1)
                {
                    if (prev_ch != ' ')
                    {
                        x += image_height / 10;
                    }
                    int offset = offsets[index];
                    int character_width = offsets[index + 1] - offset;
                
                    drawImageRegion(graphics, img, offset, 0, character_width, image_height, x, y, 0);
                
                    x += character_width;                
                }
            }
            prev_ch = ch;
        }
    }

    public static int measureBitmapText(String text, int fontIndex)
    {
        int[] offsets = fontOffsets(fontIndex);
        int width = 0;
        int max = text.length();       
        int image_height = fontHeight(fontIndex);
        char ch;
        char prev_ch = ' ';
        String char_str = fontChars(fontIndex);
        
        for (int i = 0; i < max; ++i)
        {
            ch = text.charAt(i);
            
            if (ch == ' ')
            {
                width += image_height / 4;
            }
            else
            {
                int ch_index = char_str.indexOf(text.charAt(i));

                if (ch_index > -1)
                {
                    if (prev_ch != ' ')
                    {
                        width += image_height / 10;
                    }
                    
                    width += offsets[ch_index + 1] - offsets[ch_index];
                }            
            }
            
            prev_ch = ch;
        }

        return width;
    }
    
    public static int fontHeight(int fontIndex)
    {
        return getImage(fontImages[fontIndex]).getHeight();
    }
    
    private static int[] fontOffsets(int fontIndex)
    {
        switch (fontIndex)
        {
            case 0: return largeFontOffsets;
            case 1: return smallFontOffsets;
            case 2: return tinyFontOffsets;
            case 3: return largeSpeedFontOffsets;
            case 4: return smallSpeedFontOffsets;
            default:
                return null;
        }
    }

    private static String fontChars(int fontIndex)
    {
        switch (fontIndex)
        {
            case 3:
            case 4:
            return "0123456789.-";

            default:
            return "0123456789.:kmhiydspa/-n";
        }
    }

    public static float radToDeg(float rad) { return rad * 180.0f / (float) Math.PI; }

    public static float degToRad(float deg) { return deg * (float) Math.PI / 180.0f; }

    public static float sqrtNewtonFloat(float val, int accuracy)
    {
        if (val == 0)
        {
            return val;
        }
        float root = val / 2;
        
        for (int i = 0; i < accuracy; ++i)
        {
            root = (root + val / root) / 2;
        }
        return root;
    }
    
    public static double sqrtNewtonDouble(double val, int accuracy)
    {
        if (val == 0)
        {
            return val;
        }
        double root = val / 2;
        
        for (int i = 0; i < accuracy; ++i)
        {
            root = (root + val / root) / 2;
        }
        return root;        
    }

    public static float cosRadians(float rad)
    {
        return sinRadians(rad + 1.570795f);
    }

    public static double acosApprox(double value)
    {
        return atanApprox((-value) / sqrtNewtonDouble(-value * value + 1, 24)) + (Math.PI / 2);
    }

    public static double atanApprox(double value)
    {
        double result;        
        boolean flip = false;
        boolean upper_half = false;
        int counter = 0;
        
        if (value < 0)
        {
            flip = true;
            value = -value;
        }
        
        if (value > 1)
        {
            upper_half = true;
            value = 1 / value;
        }
        
        double limit = Math.PI / 12;
        
        while (value > limit)
        {
            ++counter;
            value = (value * Math.sqrt(3) - 1) * (1 / (value + Math.sqrt(3)));
        }
        
        double x = value * value;
        result = (0.55913709 / (x + 1.4087812) + 0.60310579 - x * 0.05160454) * value;
        
        while (counter > 0)
        {
            --counter;
            result += limit * 2;
        }
        
        if (upper_half)
        {
            result = Math.PI / 2 - result;
        }
        if (flip)
        {
            result = -result;
        }
        
        return result;
    }
    
    public static float sinRadians(float rad)
    {
        float result = 0.0f;
        
        while (rad > 3.1415927f)
        {
            rad -= 6.2831855f;
        }
        while (rad < -3.1415927f)
        {
            rad += 6.2831855f;
        }
        if (rad > 1.570795f)
        {
            rad = 3.1415927f - rad;
        }
        else if (rad < -1.570795f)
        {
            rad = -3.1415927f - rad;
        }        
        
        // x - pow(x, 3) / 3! + pow(x, 5) / 5! - pow(x, 7) / 7! + pow(x, 9) / 9!;
        final float x = rad;
        final float x_sq = x * x;
        final float x_cube = x_sq * x;
        final float x_pow5 = x_cube * x_sq;
        final float x_pow7 = x_pow5 * x_sq;
        
        result = x - (x_cube / 6.0f) + (x_pow5 / 120.0f) -
                     (x_pow7 / 5040.0f) + (x_pow7 * x_sq / 362880.0f);
                
        return result;
    }
    
    public static float tanRadians(float rad)
    {
        float y_part = sinRadians(rad);
        float x_part = cosRadians(rad);
        
        return y_part / x_part;
    }

    public static int roundToInt(float val)
    {
        return (int)(val + (val < 0 ? -.5f : .5f));
    }

    /** Keeps the given number of significant bits of a zoom value, so that nearly equal zooms compare equal. */
    public static float roundZoom(float val, int bits)
    {
        return Float.intBitsToFloat(Float.floatToIntBits(val) & (-1 << (23 - bits)));
    }

    public static boolean isPositionRecent()
    {
        return Lightpilot.gpsReceiver.lastUpdateTime > System.currentTimeMillis() - 900000L; // 15 minutes
    }
    
    
    private static final class CacheEntry
    {
        Image image = null;
        long lastUsed = 0L;

        CacheEntry(Image image)
        {
            this.image = image;
            lastUsed = System.currentTimeMillis();
        }

        void touch()
        {
            lastUsed = System.currentTimeMillis();
        }
    }    
    
    public static int getRowHeight()
    {
        return 26;        
    }
    
    public static int getMinPadding() { return 0; }
    
    public static int getMaxPadding() { return 0; }
    public static void noOp() {}

    public static double logApprox(double x)
    {
        if (!(x > 0))
        {
            return Double.NaN;
        }
        
        if (x == 1)
        {
            return 0;
        }
        
        if (x > 1)
        {
            return -lnSeries(1 / x);
        }
        else
        {
            return lnSeries(x);
        }
    }

    public static double expApprox(double x)
    {
        if (x == 0.0)
        {
            return 1.0;
        }
        
        double result = 1.0;
        long fraction = 1L;
        boolean min = x < 0.0;
        
        if (min)
        {
            x = -x;
        }
        double accumulated = x / fraction;
        long currentDenominator = 2;
        
        while (currentDenominator < 50)
        {            
            result += accumulated;
            accumulated = accumulated * x / currentDenominator;
            ++currentDenominator;
        }
        
        if (min)
        {
            result = 1 / result;
        }
        return result;
    }

    private static double lnSeries(double x)
    {
        if (!(x > 0))
        {
            return Double.NaN;
        }
        double result = 0.0;
        int offset = 0;
        
        while (x > 0.0 && x <= 1.0)
        {
            x *= 2;
            ++offset;
        }
        
        x /= 2;
        --offset;
        
        double val = (x - 1) / (x + 1);
        double val_sq = val * val;
        long i = 1;
        
        while (i < 50)
        {
            result += val / i;
            val *= val_sq;
            i += 2;
        }
        
        result *= 2.0;
        
        // Subtract ln(2) once per halving
        for (int k = 0; k < offset; ++k)
        {
            result += -0.6931471805599453;
        }
        
        return result;
    }

    public static void drawDataSize(Graphics g, int margin_left, int margin_top, int right_border, ServerRequest request)
    {
        if (request != null && request.isActive())
        {
            int round_factor = 1024 / 2;
            int data_kb = ServerRequest.bytesRead + round_factor;
            data_kb /= 1024;            
            if (data_kb > 0)
            {
                String data_str = data_kb + " kB";
                Theme.plainFont.drawOutlinedText(g, data_str,
                    margin_left, margin_top, right_border, 149, 148);
            }
        }
    }
}
