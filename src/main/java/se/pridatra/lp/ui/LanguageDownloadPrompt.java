/*
 * Offers, once for each new phone language, to download the application in that language, and acts
 * on the answer. offerLanguageDownload reads the device locale and splits it into language and
 * country. If the language differs from the last one seen, it picks localized dialog texts and a
 * download code, records the language in Settings, and shows a QuestionDialog. That dialog reports
 * back to a new instance through sendCode, where command 4 opens the language download and command
 * 5 passes commands 57 and 99 to the parent license screen.
 */
package se.pridatra.lp.ui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.CommandSink;
import se.pridatra.lp.com.ServerRequest;

public class LanguageDownloadPrompt implements CommandSink {

    /**
     * Screen told when the user declines. It may be null, in which case a No does nothing here.
     */
    private LicenseScreen parentScreen = null;

    /**
     * Download code chosen by offerLanguageDownload, for example "dk" for Danish or "bp" for
     * Brazilian Portuguese, and passed to the download screen.
     */
    private String language = null;

    /**
     * Returns true only when a dialog was shown.
     */
    public static boolean offerLanguageDownload(LicenseScreen parent) {
        String phoneLanguage_country = System.getProperty("microedition.locale");
        // A missing locale becomes an empty string, which gives an empty language and country.
        phoneLanguage_country = nonNull(phoneLanguage_country);
        String origPhoneLanguage = phoneLanguage_country;
        String country = "";
        String phoneLanguage = phoneLanguage_country;

        // For example, "en-GB" gives country "gb" and language "en", and "fra" gives language "fr"
        // with no country. A two-character "sv" is kept exactly as it is, without lowercasing.
        if (phoneLanguage_country.length() >= 5)
            country = phoneLanguage_country.substring(3, 5).toLowerCase();
        if (phoneLanguage_country.length() > 2)
            phoneLanguage = phoneLanguage_country.substring(0, 2).toLowerCase();

        Lightpilot.logMessage("phoneLanguage=" + phoneLanguage + " origPhoneLanguage=" + origPhoneLanguage);

        // Prompts only when the language has changed since the last one recorded;
        // Settings.lastPhoneLanguage must not be null here.
        if (!Settings.lastPhoneLanguage.equals(phoneLanguage)) {
            String title = null;
            String prompt = null;
            String yesText = null;
            String noText = null;
            String download = null;

            // Branch order matters. The en-us, en-gb and pt-br cases come before the plain
            // language tests, so en-au falls through to "eu" and pt-pt to "pt". Languages not
            // listed leave every value null.
            if ("en".equals(phoneLanguage) && "us".equals(country)) {
                title = "Download language";
                prompt = "This application is not installed in your phone language.\n\nWould you like to download the application in your phone language?\n\n(Additional data transmission charges may apply.)";
                yesText = "Yes";
                noText = "No";
                download = "us";
            } else if ("en".equals(phoneLanguage) && "gb".equals(country)) {
                title = "Download language";
                prompt = "This application is not installed in your phone language.\n\nWould you like to download the application in your phone language?\n\n(Additional data transmission charges may apply.)";
                yesText = "Yes";
                noText = "No";
                download = "en";
            } else if ("en".equals(phoneLanguage)) {
                title = "Download language";
                prompt = "This application is not installed in your phone language.\n\nWould you like to download the application in your phone language?\n\n(Additional data transmission charges may apply.)";
                yesText = "Yes";
                noText = "No";
                download = "eu";
            } else if ("sv".equals(phoneLanguage)) {
                title = "Ladda ner språk";
                prompt = "Denna applikation är inte installerad på ditt telefonspråk.\n\nVill du ladda ner applikationen på ditt telefonspråk?\n\n(Kostnad för datatrafik kan tillkomma.)";
                yesText = "Ja";
                noText = "Nej";
                download = "sv";
            } else if ("fr".equals(phoneLanguage)) {
                title = "Téléchargement de la langue";
                prompt = "Cette application n'est pas installée dans la langue de votre téléphone.\n\nSouhaitez-vous télécharger l'application dans la langue utilisée par votre téléphone ?\n\n(Des frais supplémentaires pourront être appliqués pour la transmission des données).";
                yesText = "Oui";
                noText = "Non";
                download = "fr";
            } else if ("de".equals(phoneLanguage)) {
                title = "Sprachen herunterladen";
                prompt = "Diese Anwendung ist nicht in Ihrer Telefonsprache installiert.\n\nWollen Sie die Anwendung in Ihrer Telefonsprache herunterladen?\n\n(Dadurch können zusätzliche Datenübertragungskosten entstehen.)";
                yesText = "Ja";
                noText = "Nein";
                download = "de";
            } else if ("it".equals(phoneLanguage)) {
                title = "Scarica lingua";
                prompt = "Questa applicazione non è installata per la lingua del tuo telefono.\n\nDesideri scaricare l'applicazione nella lingua del tuo telefono?\n\n(Può esser addebitato un costo extra per la trasmissione dei dati.)";
                yesText = "Si";
                noText = "No";
                download = "it";
            } else if ("es".equals(phoneLanguage)) {
                title = "Descargar idioma";
                prompt = "Esta aplicación no está instalada en el idioma de su teléfono.\n\n¿Desea descargar la aplicación en el idioma de su teléfono?\n\n(Pueden ser aplicables gastos de transmisión de datos adicionales.)";
                yesText = "Sí";
                noText = "No";
                download = "es";
            } else if ("fi".equals(phoneLanguage)) {
                title = "Kielen lataaminen";
                prompt = "Tätä sovellusta ei ole asennettu puhelimessasi valittuna olevalla kielellä.\n\nHaluaisitko ladata sovelluksen puhelimesi kielellä?\n\n(Tästä veloitetaan mahdollisesti tiedonsiirtomaksu.)";
                yesText = "Kyllä";
                noText = "Ei";
                download = "fi";
            } else if ("nl".equals(phoneLanguage)) {
                title = "Taal downloaden";
                prompt = "Deze applicatie is niet geïnstalleerd in de taal van uw telefoon.\n\nWilt u de applicatie downloaden in de taal van uw telefoon?\n\n(Er kunnen extra kosten in rekening worden gebracht.)";
                yesText = "Ja";
                noText = "Nee";
                download = "nl";
            } else if ("da".equals(phoneLanguage)) {
                title = "Download sprog";
                prompt = "Programmet er ikke installeret med samme sprog som din telefon.\n\nØnsker du at downloade programmet med samme sprog som din telefon? (Du kan blive opkrævet ekstra for datatrafikken.)";
                yesText = "Ja";
                noText = "Nej";
                download = "dk";
            } else if ("pt".equals(phoneLanguage) && "br".equals(country)) {
                title = "Download do idioma";
                prompt = "Esta aplicação não está instalada no idioma do seu telephone.\n\nGostaria de fazer o download da aplicação no mesmo idioma do seu telefone?\n\n(Poderão ser aplicadas taxas de transmissão de dados).";
                yesText = "Sim";
                noText = "Não";
                download = "bp";
            } else if ("pt".equals(phoneLanguage)) {
                title = "Download do idioma";
                prompt = "Esta aplicação não está instalada no idioma do seu telephone.\n\nGostaria de fazer o download da aplicação no mesmo idioma do seu telefone?\n\n(Poderão ser aplicadas taxas de transmissão de dados).";
                yesText = "Sim";
                noText = "Não";
                download = "pt";
            } else if ("no".equals(phoneLanguage)) {
                title = "Last ned språk";
                prompt = "Denne applikasjonen er ikke installert for ditt telefonspråk.\n\nVil du laste ned applikasjonen for ditt telefonspråk?\n\n(Tillegg for data-overføringsavgifter kan gjelde.)";
                yesText = "Ja";
                noText = "Nei";
                download = "no";
            }

            // Recorded before deciding whether to show anything, so a language without texts, and
            // French, also count as seen.
            Settings.lastPhoneLanguage = phoneLanguage;

            // French sets a title but still gets no dialog and returns false, the same as a
            // language without texts. Commands 4 and 5 come back to the new instance's sendCode.
            if (title != null && !"fr".equals(download))
                Lightpilot.showDialog(new QuestionDialog(title, prompt, yesText, noText,
                        new LanguageDownloadPrompt(parent, download), (short) 4, (short) 5, (short) 5,
                        Lightpilot.activeDialog));
            else
                return false;
            return true;
        }

        return false;
    }

    /**
     * Returns "" for null and the string itself otherwise.
     */
    public static String nonNull(String str) {
        return str == null ? "" : str;
    }

    public LanguageDownloadPrompt(LicenseScreen parentScreen, String languageCode) {
        language = languageCode;
        this.parentScreen = parentScreen;
    }

    /**
     * No-op: this sink only reacts to dialog commands, through sendCode.
     */
    public void sendPacket(ServerRequest sender, int status, Object data) {
    }

    /**
     * 4 opens the download for the chosen code. 5 sends 57 and then 99 to the parent screen, if
     * there is one. Other codes are ignored.
     */
    public void sendCode(short commandId) {
        if (commandId == 4) {
            LanguageScreen.openDownload(language);
        } else if (commandId == 5 && parentScreen != null) {
            parentScreen.handleCommand((short) 57);
            parentScreen.handleCommand((short) 99);
        }
    }

    /**
     * No-op, like sendPacket.
     */
    public void send(ServerRequest sender, int status, int responseStatus, Object data) {
    }
}
