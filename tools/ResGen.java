import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources. Run from the repo root:
 *   java tools/ResGen.java
 * Needs only the JDK (java.awt works headless) and the DejaVu fonts (Debian: fonts-dejavu-core).
 *
 * Formats (all big-endian, java.io.DataOutputStream):
 *  - {base}_{lang}.str  short tableCount; per table 1..n: short count; count x UTF.
 *                       base m/h/a, lang en/fr/it/de/es. Tables the code does not read are empty.
 *  - {font}.cfo         see BitmapFont.load; the glyphs are packed left to right in {font}.png.
 *  - *.csp / *.csa2     see SpriteSheet.load / SpriteAnimation.load.
 *  - *.mid              Standard MIDI File, format 0.
 */
public class ResGen {

    static final File OUT = new File("src/main/resources");
    static final String[] LANGS = {"en", "fr", "it", "de", "es"};
    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";

    // ---------------------------------------------------------------- string tables
    // One row per entry: {en, fr, it, de, es}. A one-element row is the same in every language.
    static final String[] E = {""};
    static final String[] YES = {"Yes", "Oui", "Sì", "Ja", "Sí"};
    static final String[] NO = {"No", "Non", "No", "Nein", "No"};

    /** m1: menu texts (MenuCanvas menuTexts). Upgrades 20-30 = slots C1 C2 B1 B2 B3 D1 D2 A1-A4. */
    static final String[][] M1 = {
        {"Play", "Jouer", "Gioca", "Spielen", "Jugar"},                               // 0 main menu
        {"Options", "Options", "Opzioni", "Optionen", "Opciones"},                    // 1
        {"Help", "Aide", "Aiuto", "Hilfe", "Ayuda"},                                  // 2
        {"About", "À propos", "Info", "Info", "Acerca de"},                           // 3
        E, E, E,                                                                      // 4-6 unused
        {"Sound", "Son", "Audio", "Ton", "Sonido"},                                   // 7 options
        {"Reset progress", "Effacer tout", "Azzera dati", "Zurücksetzen", "Borrar datos"}, // 8
        {"Stages", "Niveaux", "Livelli", "Level", "Niveles"},                         // 9 play menu
        {"Shop", "Boutique", "Negozio", "Laden", "Tienda"},                           // 10
        E,                                                                            // 11 unused
        {"Jungle", "Jungle", "Giungla", "Dschungel", "Jungla"},                       // 12 groups
        {"Caves", "Grottes", "Grotte", "Höhlen", "Cuevas"},                           // 13
        {"Temple", "Temple", "Tempio", "Tempel", "Templo"},                           // 14
        E,                                                                            // 15 unused
        {"Locked", "Verrouillé", "Bloccato", "Gesperrt", "Bloqueado"},                // 16
        {"Best: ", "Record : ", "Record: ", "Rekord: ", "Récord: "},                  // 17 + statA
        {"Time: ", "Temps : ", "Tempo: ", "Zeit: ", "Tiempo: "},                      // 18 + statB
        {"Start", "Commencer", "Inizia", "Starten", "Empezar"},                       // 19 loadout row 0
        {"Light Boots", "Bottes légères", "Stivali leggeri", "Leichte Stiefel", "Botas ligeras"}, // 20 C1
        {"Spring Boots", "Bottes à ressort", "Stivali a molla", "Sprungstiefel", "Botas de muelle"}, // 21 C2
        {"Heart +1", "Cœur +1", "Cuore +1", "Herz +1", "Corazón +1"},                 // 22 B1
        {"Heart +2", "Cœur +2", "Cuore +2", "Herz +2", "Corazón +2"},                 // 23 B2
        {"Heart +3", "Cœur +3", "Cuore +3", "Herz +3", "Corazón +3"},                 // 24 B3
        {"Long Rope", "Corde longue", "Corda lunga", "Langes Seil", "Cuerda larga"},  // 25 D1
        {"Fast Rope", "Corde rapide", "Corda veloce", "Schnelles Seil", "Cuerda rápida"}, // 26 D2
        {"Red Outfit", "Tenue rouge", "Abito rosso", "Roter Anzug", "Traje rojo"},    // 27 A1
        {"Blue Outfit", "Tenue bleue", "Abito blu", "Blauer Anzug", "Traje azul"},    // 28 A2
        {"Green Outfit", "Tenue verte", "Abito verde", "Grüner Anzug", "Traje verde"}, // 29 A3
        {"Gold Outfit", "Tenue dorée", "Abito d'oro", "Goldener Anzug", "Traje dorado"}, // 30 A4
        {"Owned", "Acheté", "Acquistato", "Gekauft", "Comprado"},                     // 31 shop
        {"Price", "Prix", "Prezzo", "Preis", "Precio"},                               // 32
        {"Not enough points!", "Pas assez de points !", "Punti insufficienti!", "Zu wenig Punkte!", "¡Faltan puntos!"}, // 33
        {"Buy this upgrade?", "Acheter cet objet ?", "Comprare questo oggetto?", "Dieses Extra kaufen?", "¿Comprar esta mejora?"}, // 34
        {"Not owned", "Non acheté", "Non acquistato", "Nicht gekauft", "No comprado"}, // 35
    };

    /** m2: soft keys and small labels (MenuCanvas iconText, PlayScene labels). */
    static final String[][] M2 = {
        {"Select", "Sélect.", "Seleziona", "Wählen", "Elegir"},                       // 0
        {"Exit", "Quitter", "Esci", "Ende", "Salir"},                                 // 1
        {"Back", "Retour", "Indietro", "Zurück", "Volver"},                           // 2
        {"Continue", "Continuer", "Continua", "Weiter", "Seguir"},                    // 3
        E,                                                                            // 4 unused
        {"Menu", "Menu", "Menu", "Menü", "Menú"},                                     // 5 in-game right key
        {"On", "Oui", "Sì", "An", "Sí"},                                              // 6
        {"Off", "Non", "No", "Aus", "No"},                                            // 7
        E,                                                                            // 8 unused
        {"Paused", "Pause", "Pausa", "Pause", "Pausa"},                               // 9
        YES, NO,                                                                      // 10, 11
    };

    /** m3: in-game pause menu rows; the code uses the table length as the row count (5). */
    static final String[][] M3 = {
        {"Resume", "Reprendre", "Riprendi", "Weiter", "Seguir"},
        {"Music", "Musique", "Musica", "Musik", "Música"},
        {"Hints", "Conseils", "Consigli", "Tipps", "Consejos"},
        {"Help", "Aide", "Aiuto", "Hilfe", "Ayuda"},
        {"Quit", "Quitter", "Esci", "Beenden", "Salir"},
    };

    /** m4: prompt screens as triplets body / left key / right key (states 40, 41, 42, operator). */
    static final String[][] M4 = {
        {"Turn sound on?", "Activer le son ?", "Attivare l'audio?", "Ton einschalten?", "¿Activar el sonido?"},
        YES, NO,
        {"Reset all progress?", "Effacer la progression ?", "Cancellare i progressi?", "Fortschritt löschen?", "¿Borrar el progreso?"},
        YES, NO,
        {"Exit the game?", "Quitter le jeu ?", "Uscire dal gioco?", "Spiel beenden?", "¿Salir del juego?"},
        YES, NO,
        {"Visit our website?", "Visiter notre site ?", "Visitare il sito?", "Webseite besuchen?", "¿Visitar la web?"},
        YES, NO,
    };

    /** m5: stage titles: slot names 0-5 (+ stage number), then the three special titles. */
    static final String[][] M5 = {
        {"Jungle ", "Jungle ", "Giungla ", "Dschungel ", "Jungla "},
        {"Ruins ", "Ruines ", "Rovine ", "Ruinen ", "Ruinas "},
        {"Caves ", "Grottes ", "Grotte ", "Höhlen ", "Cuevas "},
        {"Mines ", "Mines ", "Miniere ", "Minen ", "Minas "},
        {"Temple ", "Temple ", "Tempio ", "Tempel ", "Templo "},
        {"Tower ", "Tour ", "Torre ", "Turm ", "Torre "},
        {"Jungle Gate", "Porte de la jungle", "Porta della giungla", "Dschungeltor", "Puerta de la jungla"},
        {"Cave Gate", "Porte des grottes", "Porta delle grotte", "Höhlentor", "Puerta de la cueva"},
        {"Treasure Hall", "Salle du trésor", "Sala del tesoro", "Schatzhalle", "Sala del tesoro"},
    };

    /** m7: loaded by PlayScene and dropped; kept as a candidate for the quit confirm (1, 2, 6). */
    static final String[][] M7 = {
        {"Quit", "Quitter", "Esci", "Beenden", "Salir"},
        YES, NO, E, E, E,
        {"Quit to menu?", "Retour au menu ?", "Tornare al menu?", "Zurück zum Menü?", "¿Volver al menú?"},
    };

    /** m8: in-game texts (timer, result panel). */
    static final String[][] M8 = {
        E, E,
        {"Time ", "Temps ", "Tempo ", "Zeit ", "Tiempo "},                            // 2 + seconds
        {"Press 5 to continue", "Appuyez sur 5", "Premi 5 per continuare", "Weiter mit 5", "Pulsa 5 para seguir"}, // 3
        E,
        {"Well done!", "Bravo !", "Ben fatto!", "Gut gemacht!", "¡Bien hecho!"},      // 5
        {"All coins bonus", "Bonus pièces", "Bonus monete", "Münzbonus", "Bonus monedas"}, // 6 + " - 5000"
        {"Points: ", "Points : ", "Punti: ", "Punkte: ", "Puntos: "},                 // 7 + points
    };

    /** m10: story pages 0-8 (+1 spare for the page-8 auto scroll). */
    static final String[][] M10 = {
        {"A treasure lies hidden beyond the jungle. Take your rope and go find it!",
         "Un trésor est caché au-delà de la jungle. Prends ta corde et trouve-le !",
         "Un tesoro è nascosto oltre la giungla. Prendi la corda e trovalo!",
         "Hinter dem Dschungel liegt ein Schatz. Nimm dein Seil und finde ihn!",
         "Hay un tesoro escondido tras la jungla. ¡Coge tu cuerda y encuéntralo!"},
        {"The jungle is behind you. Dark caves wait below.",
         "La jungle est derrière toi. Des grottes sombres t'attendent.",
         "La giungla è alle spalle. Ti aspettano grotte buie.",
         "Der Dschungel liegt hinter dir. Dunkle Höhlen warten.",
         "Dejas atrás la jungla. Te esperan cuevas oscuras."},
        {"On to the next stage!", "En route pour le niveau suivant !", "Avanti al prossimo livello!",
         "Weiter zum nächsten Level!", "¡Al siguiente nivel!"},
        {"You found the lost treasure. Well done, hero!",
         "Tu as trouvé le trésor perdu. Bravo, héros !",
         "Hai trovato il tesoro perduto. Bravo, eroe!",
         "Du hast den Schatz gefunden. Gut gemacht, Held!",
         "Has encontrado el tesoro perdido. ¡Bien hecho, héroe!"},
        {"The jungle gate is near. One more stage!", "La porte de la jungle est proche. Encore un niveau !",
         "La porta della giungla è vicina. Ancora un livello!", "Das Dschungeltor ist nah. Noch ein Level!",
         "La puerta de la jungla está cerca. ¡Un nivel más!"},
        {"The cave gate is near. Be brave!", "La porte des grottes est proche. Courage !",
         "La porta delle grotte è vicina. Coraggio!", "Das Höhlentor ist nah. Sei mutig!",
         "La puerta de la cueva está cerca. ¡Valor!"},
        {"The treasure hall! This is the last stage.", "La salle du trésor ! C'est le dernier niveau.",
         "La sala del tesoro! È l'ultimo livello.", "Die Schatzhalle! Das ist das letzte Level.",
         "¡La sala del tesoro! Es el último nivel."},
        {"The caves are open!", "Les grottes sont ouvertes !", "Le grotte sono aperte!",
         "Die Höhlen sind offen!", "¡Las cuevas están abiertas!"},
        {"The temple is open!", "Le temple est ouvert !", "Il tempio è aperto!",
         "Der Tempel ist offen!", "¡El templo está abierto!"},
        {"The adventure goes on...", "L'aventure continue...", "L'avventura continua...",
         "Das Abenteuer geht weiter...", "La aventura continúa..."},
    };

    /** h1: help and message titles 0-17, bodies 18-35 (body of title n is n + 18). */
    static final String[][] H1_TITLES = {
        {"Goal", "But", "Scopo", "Ziel", "Objetivo"},                                 // 0
        {"Walking", "Marcher", "Camminare", "Laufen", "Andar"},                        // 1
        {"Jumping", "Sauter", "Saltare", "Springen", "Saltar"},                        // 2
        {"The rope", "La corde", "La corda", "Das Seil", "La cuerda"},                 // 3
        {"Swinging", "Se balancer", "Oscillare", "Schwingen", "Balancearse"},          // 4
        {"Climbing", "Grimper", "Arrampicarsi", "Klettern", "Trepar"},                 // 5
        {"Keys", "Clés", "Chiavi", "Schlüssel", "Llaves"},                             // 6
        {"Enemies", "Ennemis", "Nemici", "Gegner", "Enemigos"},                        // 7
        {"Shop", "Boutique", "Negozio", "Laden", "Tienda"},                            // 8
        {"Time", "Temps", "Tempo", "Zeit", "Tiempo"},                                  // 9
        {"Treasure", "Trésor", "Tesoro", "Schatz", "Tesoro"},                          // 10
        {"Welcome", "Bienvenue", "Benvenuto", "Willkommen", "Bienvenido"},             // 11 first stage
        {"Careful!", "Attention !", "Attenzione!", "Vorsicht!", "¡Cuidado!"},           // 12 special stage
        {"Locked", "Verrouillé", "Bloccato", "Gesperrt", "Cerrado"},                    // 13 locked exit
        E, E, E, E,                                                                    // 14-17 unused
    };
    static final String[][] H1_BODIES = {
        {"Reach the exit of each stage. Collect coins on the way to earn points.",
         "Atteins la sortie de chaque niveau. Ramasse les pièces pour gagner des points.",
         "Raggiungi l'uscita di ogni livello. Raccogli le monete per fare punti.",
         "Erreiche den Ausgang jedes Levels. Sammle Münzen für Punkte.",
         "Llega a la salida de cada nivel. Recoge monedas para ganar puntos."},
        {"Press left or right to walk. Press down to crouch and crawl.",
         "Gauche ou droite pour marcher. Bas pour s'accroupir et ramper.",
         "Sinistra o destra per camminare. Giù per abbassarti e strisciare.",
         "Links oder rechts zum Laufen. Unten zum Ducken und Kriechen.",
         "Izquierda o derecha para andar. Abajo para agacharte y reptar."},
        {"Press up to jump. Jump against a wall to grip it, then jump off it.",
         "Haut pour sauter. Saute contre un mur pour t'y accrocher, puis rebondis.",
         "Su per saltare. Salta contro un muro per aggrapparti e poi staccati.",
         "Oben zum Springen. Spring an eine Wand, halte dich fest und spring ab.",
         "Arriba para saltar. Salta contra un muro para agarrarte y saltar de él."},
        {"Press 5 to throw your rope. It hits enemies and catches on hooks.",
         "Appuie sur 5 pour lancer ta corde. Elle frappe les ennemis et s'accroche aux crochets.",
         "Premi 5 per lanciare la corda. Colpisce i nemici e si aggancia ai ganci.",
         "Drücke 5, um das Seil zu werfen. Es trifft Gegner und hakt sich an Haken fest.",
         "Pulsa 5 para lanzar la cuerda. Golpea enemigos y se engancha en los ganchos."},
        {"On a rope, press left or right to swing and up or down to climb. Press 5 to let go.",
         "Sur une corde, gauche ou droite pour te balancer, haut ou bas pour grimper. 5 pour lâcher.",
         "Sulla corda, sinistra o destra per oscillare, su o giù per salire. 5 per lasciare.",
         "Am Seil links oder rechts zum Schwingen, oben oder unten zum Klettern. 5 lässt los.",
         "En la cuerda, izquierda o derecha para balancearte, arriba o abajo para subir. 5 para soltar."},
        {"Press up or down on ladders and vines to climb them.",
         "Haut ou bas sur les échelles et les lianes pour grimper.",
         "Su o giù su scale e liane per arrampicarti.",
         "Oben oder unten an Leitern und Ranken zum Klettern.",
         "Arriba o abajo en escaleras y lianas para trepar."},
        {"Keys A, B and C open gates and locked exits.",
         "Les clés A, B et C ouvrent les portes et les sorties fermées.",
         "Le chiavi A, B e C aprono porte e uscite chiuse.",
         "Die Schlüssel A, B und C öffnen Tore und verschlossene Ausgänge.",
         "Las llaves A, B y C abren puertas y salidas cerradas."},
        {"Jump on enemies or hit them with your rope. Touching them costs a heart.",
         "Saute sur les ennemis ou frappe-les avec ta corde. Les toucher coûte un cœur.",
         "Salta sui nemici o colpiscili con la corda. Toccarli costa un cuore.",
         "Spring auf Gegner oder triff sie mit dem Seil. Berührung kostet ein Herz.",
         "Salta sobre los enemigos o golpéalos con la cuerda. Tocarlos cuesta un corazón."},
        {"Spend your points on upgrades in the shop. Turn them on before a stage.",
         "Dépense tes points en bonus dans la boutique. Active-les avant un niveau.",
         "Spendi i punti in potenziamenti nel negozio. Attivali prima di un livello.",
         "Gib deine Punkte im Laden für Extras aus. Schalte sie vor einem Level ein.",
         "Gasta tus puntos en mejoras en la tienda. Actívalas antes de un nivel."},
        {"Finish each stage before time runs out. Time left gives bonus points.",
         "Finis chaque niveau avant la fin du temps. Le temps restant donne des points.",
         "Finisci ogni livello prima che scada il tempo. Il tempo rimasto dà punti.",
         "Beende jedes Level, bevor die Zeit abläuft. Restzeit gibt Punkte.",
         "Acaba cada nivel antes de que se agote el tiempo. El tiempo sobrante da puntos."},
        {"You found a hidden treasure!", "Tu as trouvé un trésor caché !", "Hai trovato un tesoro nascosto!",
         "Du hast einen versteckten Schatz gefunden!", "¡Has encontrado un tesoro oculto!"},
        {"Left and right to walk, up to jump, 5 to throw your rope. Find the exit!",
         "Gauche et droite pour marcher, haut pour sauter, 5 pour la corde. Trouve la sortie !",
         "Sinistra e destra per camminare, su per saltare, 5 per la corda. Trova l'uscita!",
         "Links und rechts laufen, oben springen, 5 wirft das Seil. Finde den Ausgang!",
         "Izquierda y derecha para andar, arriba para saltar, 5 para la cuerda. ¡Busca la salida!"},
        {"This stage is tricky. Look for hooks and keys, and watch your step.",
         "Ce niveau est difficile. Cherche les crochets et les clés, et fais attention.",
         "Questo livello è difficile. Cerca ganci e chiavi e fai attenzione.",
         "Dieses Level ist knifflig. Suche Haken und Schlüssel und pass auf.",
         "Este nivel es difícil. Busca ganchos y llaves, y ten cuidado."},
        {"The exit is locked. Find a key first!", "La sortie est fermée. Trouve d'abord une clé !",
         "L'uscita è chiusa. Prima trova una chiave!", "Der Ausgang ist verschlossen. Finde zuerst einen Schlüssel!",
         "La salida está cerrada. ¡Primero busca una llave!"},
        E, E, E, E,
    };

    /** a1: about text, entries joined with '\n'; "\v" is replaced by " " + version. */
    static final String[][] A1 = {
        {"A platform adventure", "Une aventure de plates-formes", "Un'avventura a piattaforme",
         "Ein Plattform-Abenteuer", "Una aventura de plataformas"},
        {"Version\\v", "Version\\v", "Versione\\v", "Version\\v", "Versión\\v"},
        E,
        {"Walk, jump and swing on your rope through three worlds full of coins, keys and traps.",
         "Marche, saute et balance-toi au bout de ta corde à travers trois mondes pleins de pièces, de clés et de pièges.",
         "Cammina, salta e oscilla con la corda in tre mondi pieni di monete, chiavi e trappole.",
         "Lauf, spring und schwing am Seil durch drei Welten voller Münzen, Schlüssel und Fallen.",
         "Anda, salta y balancéate con tu cuerda por tres mundos llenos de monedas, llaves y trampas."},
        E,
        {"Thanks for playing!", "Merci d'avoir joué !", "Grazie per aver giocato!", "Danke fürs Spielen!",
         "¡Gracias por jugar!"},
    };

    static String[][] concat(String[][] a, String[][] b) {
        String[][] r = new String[a.length + b.length][];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Tables in file order (table 1 first); null = table not read by the code (0 entries). */
    static final String[][][] M_TABLES = {M1, M2, M3, M4, M5, null, M7, M8, null, M10};
    static final String[][][] H_TABLES = {concat(H1_TITLES, H1_BODIES)};
    static final String[][][] A_TABLES = {A1};

    /** Text the menu draws with font 9 outside the tables (MenuCanvas langStrings/softStrings). */
    static final String CODE_TEXT = "English Français Italiano Deutsch Español Sélect. Wählen Zurück";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        OUT.mkdirs();
        writeStrings("m", M_TABLES);
        writeStrings("h", H_TABLES);
        writeStrings("a", A_TABLES);
        writePlaceholders();
        String chars = fontChars();
        writeFont("9", "DejaVuSans-Bold.ttf", 12, 4, 0x70, chars);  // menu font
        writeFont("9s", "DejaVuSans.ttf", 10, 3, 90, chars);         // small in-game font
        writeMenuSheet();
        writeUpgradeSheet();
        writeMusic();
        System.out.println("Resources written to " + OUT.getPath());
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(OUT, name)));
    }

    static void writeStrings(String base, String[][][] tables) throws IOException {
        for (int lang = 0; lang < LANGS.length; lang++) {
            try (DataOutputStream o = open(base + "_" + LANGS[lang] + ".str")) {
                o.writeShort(tables.length);
                for (String[][] table : tables) {
                    int n = table == null ? 0 : table.length;
                    o.writeShort(n);
                    for (int i = 0; i < n; i++) {
                        String[] row = table[i];
                        o.writeUTF(row[row.length == 1 ? 0 : lang]);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- images
    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static void png(BufferedImage img, String name) throws IOException {
        ImageIO.write(img, "png", new File(OUT, name));
    }

    /** Flat dark box with a lighter 1-px frame. */
    static void placeholder(String name, int w, int h, int fill) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(fill));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(fill).brighter().brighter());
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        png(img, name);
    }

    static void writePlaceholders() throws IOException {
        placeholder("tt.png", 120, 60, 0x202030);     // splash slide 1
        placeholder("splash.png", 120, 60, 0x203020); // splash slide 2
        placeholder("thq.png", 120, 60, 0x302020);    // splash slide 3
        placeholder("cs.png", 176, 208, 0x281808);    // slide 4, loading backdrop, play view size
        placeholder("logo.png", 120, 32, 0x402207);   // menu logo, drawn centred at top + 17
    }

    // ---------------------------------------------------------------- bitmap fonts
    /** Extra (non-ASCII) glyphs: Latin-1 letters, ¡ ¿ « », œ Œ and everything the texts use. */
    static String fontChars() {
        TreeSet<Character> set = new TreeSet<>();
        for (char c = 0xC0; c <= 0xFF; c++) {
            if (c != 0xD7 && c != 0xF7) set.add(c);
        }
        for (char c : "¡¿«»œŒ".toCharArray()) set.add(c);
        StringBuilder all = new StringBuilder(CODE_TEXT);
        for (String[][][] tables : new String[][][][]{M_TABLES, H_TABLES, A_TABLES}) {
            for (String[][] t : tables) {
                if (t == null) continue;
                for (String[] row : t) for (String s : row) all.append(s);
            }
        }
        for (char c : all.toString().toCharArray()) {
            if (c > 126) set.add(c);
            else if (c < 32 && c != '\n') throw new IllegalStateException("control char in text: " + (int) c);
        }
        // BitmapFont.drawChar matches extra chars by their low byte only, so that must be unique.
        boolean[] seen = new boolean[256];
        StringBuilder sb = new StringBuilder();
        for (char c : set) {
            if (seen[c & 0xFF]) throw new IllegalStateException("low-byte clash: " + c);
            seen[c & 0xFF] = true;
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Renders one font. Glyph order: '!'..'~' (0-93), a blank glyph 94 (never used), then the
     * extra chars. Each glyph cell is its ink width; BitmapFont adds 1 px spacing. Pixels are
     * white, fully opaque or fully transparent (the game tints every non-transparent pixel):
     * glyphs are rendered anti-aliased and pixels with alpha >= threshold kept (0: no anti-aliasing).
     */
    static void writeFont(String name, String ttf, int lineHeight, int spaceWidth, int threshold, String extras) throws Exception {
        Font base = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + ttf));
        StringBuilder glyphs = new StringBuilder();
        for (char c = 33; c <= 126; c++) glyphs.append(c);
        glyphs.append(' ');                       // glyph 94: blank
        glyphs.append(extras);

        // Largest size whose ink (all glyphs, accents included) fits in lineHeight rows.
        float size = lineHeight;
        int[] box;
        while (true) {
            box = inkBox(base.deriveFont(size), glyphs.toString(), lineHeight, threshold);
            if (box[1] - box[0] + 1 <= lineHeight) break;
            size -= 0.25f;
        }
        Font font = base.deriveFont(size);
        int baseline = 3 * lineHeight - box[0];   // puts the highest ink on row 0 of the cell

        int imageWidth = 128;
        List<BufferedImage> cells = new ArrayList<>();
        int x = 0, rows = 1;
        for (int i = 0; i < glyphs.length(); i++) {
            BufferedImage cell = glyphCell(font, glyphs.charAt(i), lineHeight, baseline, spaceWidth, threshold);
            if (x + cell.getWidth() > imageWidth) { x = 0; rows++; }   // same wrap as BitmapFont.load
            x += cell.getWidth();
            cells.add(cell);
        }
        BufferedImage atlas = image(imageWidth, rows * lineHeight);
        Graphics2D g = atlas.createGraphics();
        x = 0;
        int y = 0;
        for (BufferedImage cell : cells) {
            if (x + cell.getWidth() > imageWidth) { x = 0; y += lineHeight; }
            g.drawImage(cell, x, y, null);
            x += cell.getWidth();
        }
        g.dispose();
        png(atlas, name + ".png");

        try (DataOutputStream o = open(name + ".cfo")) {
            o.writeByte(1);                       // version
            o.writeByte(0);                       // first: the loader adds 33 -> '!'
            o.writeByte(94);                      // last: contiguous range ends at 94 + 32 = '~'
            o.writeByte(cells.size());            // glyph count (read unsigned)
            o.writeByte(lineHeight);
            o.writeByte(spaceWidth);              // default width: space and unknown chars
            for (BufferedImage cell : cells) o.writeByte(cell.getWidth());
            for (char c : extras.toCharArray()) o.writeChar(c);   // glyphCount - 95 extra chars
        }
        System.out.printf("font %s: %s %.2fpx, lineHeight %d, %d glyphs, atlas %dx%d%n",
                name, ttf, size, lineHeight, cells.size(), imageWidth, rows * lineHeight);
    }

    static BufferedImage renderGlyph(Font font, char c, int w, int h, int baseline, int threshold) {
        BufferedImage img = image(w, h);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                threshold > 0 ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(c), w / 3, baseline);
        g.dispose();
        // Threshold the coverage: crisp pixels survive tinting unchanged.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int alpha = img.getRGB(x, y) >>> 24;
                img.setRGB(x, y, alpha > 0 && alpha >= threshold ? 0xFFFFFFFF : 0);
            }
        }
        return img;
    }

    /** {top, bottom} ink rows over all glyphs, rendered with the baseline at row 2 * lineHeight. */
    static int[] inkBox(Font font, String glyphs, int lineHeight, int threshold) {
        int top = Integer.MAX_VALUE, bottom = -1;
        for (char c : glyphs.toCharArray()) {
            BufferedImage img = renderGlyph(font, c, 3 * lineHeight, 3 * lineHeight, 2 * lineHeight, threshold);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    if (img.getRGB(x, y) != 0) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
                }
            }
        }
        return new int[]{top, bottom};
    }

    /** One glyph cropped to its ink columns; an inkless glyph becomes a blank cell. */
    static BufferedImage glyphCell(Font font, char c, int lineHeight, int baseline, int blankWidth, int threshold) {
        BufferedImage img = renderGlyph(font, c, 3 * lineHeight, 3 * lineHeight, baseline, threshold);
        int left = Integer.MAX_VALUE, right = -1;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                if (img.getRGB(x, y) != 0) { left = Math.min(left, x); right = Math.max(right, x); }
            }
        }
        if (right < 0) return image(blankWidth, lineHeight);
        return img.getSubimage(left, lineHeight, right - left + 1, lineHeight);
    }

    // ---------------------------------------------------------------- sprite sheets
    /** Packs regions of the given sizes left to right, wrapping at width; returns {x, y, w, h}. */
    static int[][] pack(int[][] sizes, int width) {
        int[][] r = new int[sizes.length][];
        int x = 0, y = 0, rowH = 0;
        for (int i = 0; i < sizes.length; i++) {
            int w = sizes[i][0], h = sizes[i][1];
            if (x + w > width) { x = 0; y += rowH; rowH = 0; }
            r[i] = new int[]{x, y, w, h};
            x += w;
            rowH = Math.max(rowH, h);
        }
        return r;
    }

    static int height(int[][] regions) {
        int h = 0;
        for (int[] r : regions) h = Math.max(h, r[1] + r[3]);
        return h;
    }

    static void writeSheet(String csp, String png, int[][] regions) throws IOException {
        try (DataOutputStream o = open(csp)) {
            o.writeInt(1);                        // version (ignored)
            o.writeUTF(png);                      // image name, no leading '/'
            o.writeInt(regions.length);
            for (int[] r : regions) for (int v : r) o.writeInt(v);
        }
    }

    static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static void centredText(Graphics2D g, String s, int x, int y, int w, int h, float size, int rgb) throws Exception {
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSans-Bold.ttf")).deriveFont(size);
        g.setFont(f);
        g.setColor(new Color(rgb));
        java.awt.FontMetrics m = g.getFontMetrics();
        g.drawString(s, x + (w - m.stringWidth(s)) / 2, y + (h + m.getAscent() - m.getDescent()) / 2);
    }

    /**
     * mm.csp regions (mm.png), drawn by MenuCanvas as iconSheet and by the mm.csa2 sequences:
     * 0 silver coin 8x8, 1 gold coin 8x8 (its width also offsets price texts), 2/3/6 torch frames
     * 7x11, 4/5 arrows left/right 6x9, 7/8 the same arrows pressed, 9-14 key medals 12x12:
     * A on/off, B on/off, C on/off.
     */
    static final int[][] MM_SIZES = {{8, 8}, {8, 8}, {7, 11}, {7, 11}, {6, 9}, {6, 9}, {7, 11}, {6, 9}, {6, 9},
        {12, 12}, {12, 12}, {12, 12}, {12, 12}, {12, 12}, {12, 12}};

    static void writeMenuSheet() throws Exception {
        int[][] r = pack(MM_SIZES, 48);
        BufferedImage img = image(48, height(r));
        Graphics2D g = graphics(img);
        coin(g, r[0], 0xC0C0C8, 0x707078);
        coin(g, r[1], 0xFFD030, 0xA07010);
        int[][] flame = {{0xFFE040, 0xFF8000}, {0xFFB020, 0xE04000}, {0xFFF080, 0xFF6000}};
        int[] torchRegions = {2, 3, 6};
        for (int i = 0; i < 3; i++) torch(g, r[torchRegions[i]], flame[i][0], flame[i][1], i);
        arrow(g, r[4], true, 0xFFFF00);
        arrow(g, r[5], false, 0xFFFF00);
        arrow(g, r[7], true, 0xFFFFFF);
        arrow(g, r[8], false, 0xFFFFFF);
        int[] medal = {0xE04040, 0x40A0E0, 0x40C040};
        for (int k = 0; k < 3; k++) {
            medal(g, r[9 + 2 * k], medal[k], "ABC".substring(k, k + 1), true);
            medal(g, r[10 + 2 * k], 0x606060, "ABC".substring(k, k + 1), false);
        }
        g.dispose();
        png(img, "mm.png");
        writeSheet("mm.csp", "mm.png", r);

        // Sequences: {name, entry x, entry y, delay, region per frame...}; one entry per frame.
        Object[][] seqs = {
            {"sc", 0, 2, 10, new int[]{0}},       // coin icons: drawn at (x, text top); 8 px on a 12 px line
            {"gc", 0, 2, 10, new int[]{1}},
            {"torch", -3, -6, 4, new int[]{2, 3, 6, 3}},   // centred on the cursor row
        };
        try (DataOutputStream o = open("mm.csa2")) {
            o.writeByte(1);                       // version
            o.writeUTF("mm.csp");                 // sheet, no leading '/'
            o.writeInt(seqs.length);
            for (Object[] s : seqs) {
                int[] frames = (int[]) s[4];
                o.writeUTF((String) s[0]);
                o.writeShort(frames.length);      // frame count
                o.writeShort(1);                  // entries per frame
                for (int region : frames) {
                    o.writeByte((Integer) s[3]);  // delay in updates
                    o.writeShort((Integer) s[1]);
                    o.writeShort((Integer) s[2]);
                    o.writeByte(region);
                    o.writeByte(0);               // layer
                    o.writeBoolean(false);        // flip
                }
            }
        }
    }

    static void coin(Graphics2D g, int[] r, int face, int rim) {
        g.setColor(new Color(rim));
        g.fillOval(r[0], r[1], r[2], r[3]);
        g.setColor(new Color(face));
        g.fillOval(r[0] + 1, r[1] + 1, r[2] - 2, r[3] - 2);
        g.setColor(new Color(0xFFFFFF));
        g.fillRect(r[0] + 2, r[1] + 2, 1, 2);
    }

    static void torch(Graphics2D g, int[] r, int inner, int outer, int frame) {
        int x = r[0], y = r[1];
        g.setColor(new Color(0x8B5A2B));
        g.fillRect(x + 2, y + 6, 3, 5);           // handle
        g.setColor(new Color(outer));
        g.fillOval(x + (frame == 1 ? 0 : 1), y + (frame == 2 ? 0 : 1), 5 + (frame == 1 ? 1 : 0), 6);
        g.setColor(new Color(inner));
        g.fillOval(x + 2, y + 3, 3, 3);
    }

    static void arrow(Graphics2D g, int[] r, boolean left, int rgb) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        Polygon p = left
                ? new Polygon(new int[]{x + w, x, x + w}, new int[]{y, y + h / 2, y + h}, 3)
                : new Polygon(new int[]{x, x + w, x}, new int[]{y, y + h / 2, y + h}, 3);
        g.setColor(new Color(rgb));
        g.fillPolygon(p);
    }

    static void medal(Graphics2D g, int[] r, int rgb, String letter, boolean on) throws Exception {
        g.setColor(new Color(on ? 0xFFD030 : 0x404040));
        g.fillOval(r[0], r[1], r[2], r[3]);
        g.setColor(new Color(rgb));
        g.fillOval(r[0] + 1, r[1] + 1, r[2] - 2, r[3] - 2);
        centredText(g, letter, r[0], r[1], r[2], r[3], 9f, on ? 0xFFFFFF : 0x909090);
    }

    /** ul.csp: 0-10 upgrade pictures (owned), 11-21 the same upgrades not owned; 40x40 each. */
    static final String[] UL_LABELS = {"C1", "C2", "B1", "B2", "B3", "D1", "D2", "A1", "A2", "A3", "A4"};
    static final int[] UL_COLOURS = {0x3070E0, 0x30B0F0, 0xE03040, 0xF06070, 0xB01830, 0x30A040, 0x80D040,
        0xD04030, 0x3050D0, 0x30A030, 0xD0A020};

    static void writeUpgradeSheet() throws Exception {
        int[][] sizes = new int[22][];
        for (int i = 0; i < 22; i++) sizes[i] = new int[]{40, 40};
        int[][] r = pack(sizes, 440);
        BufferedImage img = image(440, height(r));
        Graphics2D g = graphics(img);
        for (int i = 0; i < 11; i++) {
            upgradeBox(g, r[i], UL_COLOURS[i], 0xFFFFFF, UL_LABELS[i]);
            upgradeBox(g, r[11 + i], grey(UL_COLOURS[i]), 0x202020, UL_LABELS[i] + "?");
        }
        g.dispose();
        png(img, "ul.png");
        writeSheet("ul.csp", "ul.png", r);
    }

    static int grey(int rgb) {
        int v = (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 6 + 40;
        return v << 16 | v << 8 | v;
    }

    static void upgradeBox(Graphics2D g, int[] r, int fill, int ink, String label) throws Exception {
        g.setColor(new Color(fill));
        g.fillRect(r[0], r[1], r[2], r[3]);
        g.setColor(new Color(fill).darker());
        g.setStroke(new BasicStroke(2));
        g.drawRect(r[0] + 1, r[1] + 1, r[2] - 2, r[3] - 2);
        centredText(g, label, r[0], r[1], r[2], r[3], 13f, ink);
    }

    // ---------------------------------------------------------------- MIDI
    static final int PPQ = 96;   // ticks per quarter note

    /** A note: {start tick, length in ticks, channel, key, velocity}. */
    static void writeMidi(String name, int bpm, int[] programs, List<int[]> notes) throws IOException {
        List<long[]> ev = new ArrayList<>();   // {tick, order, status, data1, data2}
        for (int[] n : notes) {
            ev.add(new long[]{n[0], 1, 0x90 | n[2], n[3], n[4]});
            ev.add(new long[]{n[0] + n[1], 0, 0x80 | n[2], n[3], 0});   // offs before ons
        }
        ev.sort((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));

        ByteArrayOutputStream t = new ByteArrayOutputStream();
        int us = 60000000 / bpm;
        t.writeBytes(new byte[]{0, (byte) 0xFF, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us});
        for (int ch = 0; ch < programs.length; ch++) t.writeBytes(new byte[]{0, (byte) (0xC0 | ch), (byte) programs[ch]});
        long last = 0;
        for (long[] e : ev) {
            vlq(t, e[0] - last);
            last = e[0];
            t.write((int) e[2]);
            t.write((int) e[3]);
            t.write((int) e[4]);
        }
        vlq(t, (last + PPQ - 1) / PPQ * PPQ - last);          // end of track on a whole beat
        t.writeBytes(new byte[]{(byte) 0xFF, 0x2F, 0});

        try (DataOutputStream o = open(name)) {
            o.writeBytes("MThd");
            o.writeInt(6);
            o.writeShort(0);                      // format 0
            o.writeShort(1);                      // one track
            o.writeShort(PPQ);
            o.writeBytes("MTrk");
            o.writeInt(t.size());
            t.writeTo(o);
        }
    }

    static void vlq(ByteArrayOutputStream out, long v) {
        int n = 0;
        long buf = v & 0x7F;
        while ((v >>= 7) > 0) { buf = (buf << 8) | 0x80 | (v & 0x7F); n++; }
        for (int i = 0; i <= n; i++) { out.write((int) (buf & 0xFF)); buf >>= 8; }
    }

    /** Adds a line of notes on one channel: keys (0 = rest), each lasting step ticks. */
    static void line(List<int[]> notes, int channel, int step, int velocity, int... keys) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] > 0) notes.add(new int[]{i * step, step - 4, channel, keys[i], velocity});
        }
    }

    static void writeMusic() throws IOException {
        final int E8 = PPQ / 2, Q = PPQ, H = PPQ * 2;
        // 0.mid: menu/stage loop, 2 bars of 4/4 at 120 bpm (4 s), melody + bass.
        List<int[]> n0 = new ArrayList<>();
        line(n0, 0, E8, 100, 72, 76, 79, 76, 77, 81, 79, 76, 74, 77, 81, 77, 79, 0, 67, 0);
        line(n0, 1, Q, 90, 48, 55, 53, 55, 50, 57, 55, 43);
        writeMidi("0.mid", 120, new int[]{80, 33}, n0);
        // 1.mid: stage clear fanfare (rising).
        List<int[]> n1 = new ArrayList<>();
        line(n1, 0, E8, 110, 72, 76, 79, 84, 0, 79, 84, 84);
        line(n1, 1, H, 90, 48, 55);
        writeMidi("1.mid", 140, new int[]{56, 33}, n1);
        // 2.mid: life lost (falling).
        List<int[]> n2 = new ArrayList<>();
        line(n2, 0, Q, 100, 71, 70, 69, 68, 67, 67);
        line(n2, 1, H * 3, 90, 43);
        writeMidi("2.mid", 150, new int[]{80, 33}, n2);
        // 3.mid: unlock sparkle (fast arpeggio).
        List<int[]> n3 = new ArrayList<>();
        line(n3, 0, PPQ / 4, 100, 79, 83, 86, 91, 86, 91, 95, 95);
        writeMidi("3.mid", 120, new int[]{9}, n3);
    }
}
