/*
 * Generates the game's resource files under src/main/resources: string tables per language, two
 * bitmap fonts with their atlases, sprite sheets with animation sequences, tile maps and tile
 * atlases for six stages, and four MIDI tunes. main calls one writer per kind. Each image is drawn
 * in memory with java.awt and saved as PNG, and a binary descriptor written with DataOutputStream
 * names that PNG. The static string tables feed both the .str files and the glyph set of the
 * fonts, TILE_CHARS with TILE_VALUES turn every stage's text rows into layer bytes, and the region
 * indices that pack returns tie each image to its sheet and sequences.
 */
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

    /**
     * A relative path, so every file lands under the directory the JVM was started in; open, png
     * and mkdirs all resolve names against it.
     */
    static final File OUT = new File("src/main/resources");
    /**
     * The order fixes the language index: column i of every multi-language row belongs to
     * LANGS[i], and writeStrings names file i after it, so index 1 writes m_fr.str, h_fr.str and
     * a_fr.str.
     */
    static final String[] LANGS = {"en", "fr", "it", "de", "es"};
    /**
     * Absolute directory that writeFont and centredText read the .ttf files from; Font.createFont
     * throws if a file is not there, which stops the whole run.
     */
    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";

    // ---------------------------------------------------------------- string tables
    // One row per entry: {en, fr, it, de, es}. A one-element row is the same in every language.
    static final String[] E = {""};
    /**
     * Shared rows used in M2, M4 and M7; each place that holds the array writes its strings again,
     * so one edit here changes all of them.
     */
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
        {"The jungle is behind you. Past the old gate a narrow path leads down into the hills, and "
            + "there the dark caves begin. Miners once dug for gold in them, until the water came and "
            + "they left in a hurry. Their platforms and lifts still move, and their crates still stand "
            + "in the tunnels. Some gates only open with a switch, others only with a key. Watch out "
            + "for the cave guards: they shoot at anyone who comes near. Light your torch and go on!",
         "La jungle est derrière toi. Après la vieille porte, un sentier étroit descend dans les "
            + "collines, et là commencent les grottes sombres. Autrefois, des mineurs y cherchaient de "
            + "l'or, jusqu'à ce que l'eau arrive et qu'ils partent en hâte. Leurs plates-formes et leurs "
            + "monte-charges bougent encore, et leurs caisses sont toujours là. Certaines portes "
            + "s'ouvrent avec un levier, d'autres avec une clé. Attention aux gardes : ils tirent sur "
            + "tous ceux qui approchent. Allume ta torche et avance !",
         "La giungla è alle spalle. Oltre la vecchia porta un sentiero stretto scende tra le colline, "
            + "e lì cominciano le grotte buie. Un tempo i minatori vi cercavano l'oro, finché arrivò "
            + "l'acqua e fuggirono in fretta. Le loro piattaforme e i montacarichi si muovono ancora, e "
            + "le casse sono ancora nei tunnel. Alcune porte si aprono con una leva, altre solo con una "
            + "chiave. Attenzione alle guardie: sparano a chiunque si avvicini. Accendi la torcia e vai!",
         "Der Dschungel liegt hinter dir. Hinter dem alten Tor führt ein schmaler Pfad in die Hügel, "
            + "und dort beginnen die dunklen Höhlen. Einst suchten Bergleute darin nach Gold, bis das "
            + "Wasser kam und sie in Eile flohen. Ihre Plattformen und Aufzüge bewegen sich noch, und "
            + "ihre Kisten stehen noch in den Stollen. Manche Tore öffnet ein Hebel, andere nur ein "
            + "Schlüssel. Vorsicht vor den Wächtern: Sie schießen auf jeden, der näher kommt. Zünde "
            + "deine Fackel an und geh weiter!",
         "Dejas atrás la jungla. Tras la vieja puerta, un sendero estrecho baja entre las colinas, y "
            + "allí empiezan las cuevas oscuras. Hace tiempo los mineros buscaban oro en ellas, hasta "
            + "que llegó el agua y huyeron deprisa. Sus plataformas y ascensores aún se mueven, y sus "
            + "cajas siguen en los túneles. Algunas puertas se abren con una palanca y otras solo con "
            + "una llave. Cuidado con los guardias: disparan a todo el que se acerca. ¡Enciende la "
            + "antorcha y sigue!"},
        {"The caves are behind you. Above them stands the temple of the old kings, full of traps, "
            + "keys and locked doors. Somewhere inside lies the treasure you came for. The temple "
            + "guards never sleep, and something big waits in the treasure hall. Keep your rope ready "
            + "and never stop running when it comes after you!",
         "Les grottes sont derrière toi. Au-dessus se dresse le temple des anciens rois, plein de "
            + "pièges, de clés et de portes fermées. Quelque part à l'intérieur se trouve le trésor que "
            + "tu cherches. Les gardes du temple ne dorment jamais, et quelque chose de grand attend "
            + "dans la salle du trésor. Garde ta corde prête et ne t'arrête pas quand il te poursuit !",
         "Le grotte sono alle spalle. Sopra di esse sorge il tempio degli antichi re, pieno di "
            + "trappole, chiavi e porte chiuse. Da qualche parte all'interno c'è il tesoro che cerchi. "
            + "Le guardie del tempio non dormono mai, e qualcosa di grosso aspetta nella sala del "
            + "tesoro. Tieni pronta la corda e non fermarti quando ti insegue!",
         "Die Höhlen liegen hinter dir. Über ihnen steht der Tempel der alten Könige, voller Fallen, "
            + "Schlüssel und verschlossener Türen. Irgendwo darin liegt der Schatz, den du suchst. Die "
            + "Tempelwächter schlafen nie, und in der Schatzhalle wartet etwas Großes. Halte dein Seil "
            + "bereit und bleib nicht stehen, wenn es dich verfolgt!",
         "Dejas atrás las cuevas. Sobre ellas se alza el templo de los antiguos reyes, lleno de "
            + "trampas, llaves y puertas cerradas. En algún lugar de su interior está el tesoro que "
            + "buscas. Los guardias del templo nunca duermen, y algo grande espera en la sala del "
            + "tesoro. ¡Ten la cuerda lista y no te detengas cuando te persiga!"},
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
        E,                                                                             // 14 unused
        {"Gate open", "Porte ouverte", "Porta aperta", "Tor offen", "Puerta abierta"}, // 15 a key opened its gate
        E, E,                                                                          // 16-17 unused
    };
    /**
     * Index n here is the body of title n in H1_TITLES; concat places it at n + 18, so both arrays
     * must keep 18 rows in the same order, with E where a title has no body.
     */
    static final String[][] H1_BODIES = {
        {"Reach the exit of each stage. Collect coins on the way to earn points. The stages form three groups: jungle, caves and temple. Each stage you clear opens the next one, and the last stage of a group opens the next group. The stage list shows your best score, your best time and the coins you found. Spend your points in the shop, then switch your upgrades on before a stage. Clear a stage fast and find all of its coins for bonus points. Good luck, and watch out for the traps on your way! Hold up or down to scroll this text.",
         "Atteins la sortie de chaque niveau. Ramasse les pièces pour gagner des points. Les niveaux forment trois groupes : jungle, grottes et temple. Chaque niveau terminé ouvre le suivant, et le dernier niveau d'un groupe ouvre le groupe suivant. La liste des niveaux montre ton meilleur score, ton meilleur temps et les pièces trouvées. Dépense tes points dans la boutique, puis active tes bonus avant un niveau. Termine vite un niveau et trouve toutes ses pièces pour gagner un bonus. Bonne chance, et attention aux pièges en chemin ! Maintiens haut ou bas pour faire défiler ce texte.",
         "Raggiungi l'uscita di ogni livello. Raccogli le monete per fare punti. I livelli formano tre gruppi: giungla, grotte e tempio. Ogni livello superato apre il successivo, e l'ultimo livello di un gruppo apre il gruppo seguente. L'elenco dei livelli mostra il tuo record di punti e di tempo e le monete trovate. Spendi i punti nel negozio, poi attiva i potenziamenti prima di un livello. Finisci presto un livello e trova tutte le sue monete per un bonus. Buona fortuna, e attento alle trappole lungo la strada! Tieni premuto su o giù per scorrere questo testo.",
         "Erreiche den Ausgang jedes Levels. Sammle Münzen für Punkte. Die Level bilden drei Gruppen: Dschungel, Höhlen und Tempel. Jedes geschaffte Level öffnet das nächste, und das letzte Level einer Gruppe öffnet die nächste Gruppe. Die Levelliste zeigt deinen besten Punktestand, deine beste Zeit und die gefundenen Münzen. Gib deine Punkte im Laden aus und schalte deine Extras vor einem Level ein. Schaffe ein Level schnell und finde alle seine Münzen für Bonuspunkte. Viel Glück, und pass auf die Fallen auf deinem Weg auf! Halte oben oder unten, um diesen Text zu blättern.",
         "Llega a la salida de cada nivel. Recoge monedas para ganar puntos. Los niveles forman tres grupos: jungla, cuevas y templo. Cada nivel superado abre el siguiente, y el último nivel de un grupo abre el grupo siguiente. La lista de niveles muestra tu mejor puntuación, tu mejor tiempo y las monedas encontradas. Gasta tus puntos en la tienda y activa tus mejoras antes de un nivel. Acaba rápido un nivel y encuentra todas sus monedas para ganar un bonus. ¡Buena suerte, y cuidado con las trampas del camino! Mantén arriba o abajo para desplazar este texto."},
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
        E,
        {"Your key has opened a gate somewhere in this stage.",
         "Ta clé a ouvert une porte quelque part dans ce niveau.",
         "La tua chiave ha aperto una porta da qualche parte in questo livello.",
         "Dein Schlüssel hat irgendwo in diesem Level ein Tor geöffnet.",
         "Tu llave ha abierto una puerta en algún lugar de este nivel."},
        E, E,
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

    /**
     * Builds a new outer array holding a's rows and then b's; System.arraycopy copies row
     * references only, so the result shares its row arrays with both inputs.
     */
    static String[][] concat(String[][] a, String[][] b) {
        String[][] r = new String[a.length + b.length][];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Tables in file order (table 1 first); null = table not read by the code (0 entries). */
    static final String[][][] M_TABLES = {M1, M2, M3, M4, M5, null, M7, M8, null, M10};
    /**
     * One table of 36 rows: titles 0-17 followed by bodies 18-35, so every h_*.str file has a
     * table count of 1.
     */
    static final String[][][] H_TABLES = {concat(H1_TITLES, H1_BODIES)};
    /**
     * A single table, so every a_*.str file has a table count of 1 and A1's rows as its entries.
     */
    static final String[][][] A_TABLES = {A1};

    /** Text the menu draws with font 9 outside the tables (MenuCanvas langStrings/softStrings). */
    static final String CODE_TEXT = "English Français Italiano Deutsch Español Sélect. Wählen Zurück";

    public static void main(String[] args) throws Exception {
        // Set before any java.awt class is used, so images and fonts can be made on a machine
        // without a display.
        System.setProperty("java.awt.headless", "true");
        // Creates OUT and any missing parents; when the directory already exists it returns false
        // and nothing changes, and later files overwrite the old ones.
        OUT.mkdirs();
        // Each writeStrings call writes five files, one per language, e.g. m_en.str to m_es.str.
        writeStrings("m", M_TABLES);
        writeStrings("h", H_TABLES);
        writeStrings("a", A_TABLES);
        writePlaceholders();
        // fontChars reads the static tables, not the .str files written above, so both fonts get
        // the same extra glyphs in the same order.
        String chars = fontChars();
        // Arguments are line height 12 px, space width 4 px and alpha threshold 0x70 (112 of 255);
        // "9s" below uses 10 px, 3 px and the lower threshold 90, which keeps fainter edge pixels.
        writeFont("9", "DejaVuSans-Bold.ttf", 12, 4, 0x70, chars);  // menu font
        writeFont("9s", "DejaVuSans.ttf", 10, 3, 90, chars);         // small in-game font
        writeMenuSheet();
        writeUpgradeSheet();
        writeMusic();
        // Besides the maps this writes the four tile atlas sets, every stage sprite sheet with its
        // animations, and the goal pictures.
        writeStages();
        System.out.println("Resources written to " + OUT.getPath());
    }

    /**
     * Creates the named file in OUT or truncates an existing one; every caller here closes the
     * stream with try-with-resources.
     */
    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(OUT, name)));
    }

    /**
     * All five files share one table layout; only the column taken from each multi-language row
     * differs.
     */
    static void writeStrings(String base, String[][][] tables) throws IOException {
        for (int lang = 0; lang < LANGS.length; lang++) {
            try (DataOutputStream o = open(base + "_" + LANGS[lang] + ".str")) {
                // The count includes null tables, so tables keep their positions: in the m files,
                // tables 6 and 9 are present but hold 0 entries.
                o.writeShort(tables.length);
                for (String[][] table : tables) {
                    // A null table writes only its count of 0 and no strings.
                    int n = table == null ? 0 : table.length;
                    o.writeShort(n);
                    for (int i = 0; i < n; i++) {
                        String[] row = table[i];
                        // A one-element row is written for every language; otherwise the language
                        // index picks the column. writeUTF writes a two-byte length and then
                        // modified UTF-8, so an entry that encodes to more than 65535 bytes
                        // throws.
                        o.writeUTF(row[row.length == 1 ? 0 : lang]);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- images
    static BufferedImage image(int w, int h) {
        // ARGB, so pixels never drawn stay fully transparent; the font atlases and sprite sheets
        // rely on that for their empty space.
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static void png(BufferedImage img, String name) throws IOException {
        // Writes into OUT under the given name, replacing an existing file of that name.
        ImageIO.write(img, "png", new File(OUT, name));
    }

    /** Flat dark box with a lighter 1-px frame. */
    static void placeholder(String name, int w, int h, int fill) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so the whole box is opaque, unlike the images made by
        // image().
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(fill));
        g.fillRect(0, 0, w, h);
        // Each brighter() call lightens the fill colour for the frame.
        g.setColor(new Color(fill).brighter().brighter());
        // drawRect covers width + 1 by height + 1 pixels, so w - 1 and h - 1 keep the frame on the
        // image's outer ring.
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        png(img, name);
    }

    static void writePlaceholders() throws IOException {
        placeholder("tt.png", 120, 60, 0x202030);     // splash slide 1
        placeholder("splash.png", 120, 60, 0x203020); // splash slide 2
        placeholder("thq.png", 120, 60, 0x302020);    // splash slide 3
        placeholder("cs.png", 176, 220, 0x281808);    // slide 4, loading backdrop, play view size (the screen)
        placeholder("logo.png", 120, 32, 0x402207);   // menu logo, drawn centred at top + 17
    }

    // ---------------------------------------------------------------- bitmap fonts
    /** Extra (non-ASCII) glyphs: Latin-1 letters, ¡ ¿ « », œ Œ and everything the texts use. */
    static String fontChars() {
        // A TreeSet keeps the extras unique and in ascending code order, whatever order the texts
        // use them in.
        TreeSet<Character> set = new TreeSet<>();
        // The accented Latin-1 letters from 0xC0 to 0xFF; 0xD7 and 0xF7 are the multiplication and
        // division signs, which are not letters and are skipped.
        for (char c = 0xC0; c <= 0xFF; c++) {
            if (c != 0xD7 && c != 0xF7) set.add(c);
        }
        // These six lie outside 0xC0-0xFF: ¡ ¿ « » sit lower in Latin-1, and œ and Œ lie above
        // 0xFF, so they are added by hand.
        for (char c : "¡¿«»œŒ".toCharArray()) set.add(c);
        // CODE_TEXT comes first so that the language names and soft-key labels the menu draws
        // outside the tables also get glyphs.
        StringBuilder all = new StringBuilder(CODE_TEXT);
        for (String[][][] tables : new String[][][][]{M_TABLES, H_TABLES, A_TABLES}) {
            for (String[][] t : tables) {
                // Null tables have no rows to scan.
                if (t == null) continue;
                for (String[] row : t) for (String s : row) all.append(s);
            }
        }
        // Only chars above 126 become extras; ASCII 32-126 is covered by the fixed glyph range.
        for (char c : all.toString().toCharArray()) {
            // A control char other than '\n' stops the run, because no glyph could draw it; '\n'
            // is let through.
            if (c > 126) set.add(c);
            else if (c < 32 && c != '\n') throw new IllegalStateException("control char in text: " + (int) c);
        }
        // BitmapFont.drawChar matches extra chars by their low byte only, so that must be unique.
        boolean[] seen = new boolean[256];
        StringBuilder sb = new StringBuilder();
        for (char c : set) {
            // A clash stops the run: a text holding U+01C9, for example, would share the low byte
            // 0xC9 with É. œ (U+0153, low byte 0x53) and Œ (0x52) share a low byte with no extra,
            // since ASCII chars never enter the set.
            if (seen[c & 0xFF]) throw new IllegalStateException("low-byte clash: " + c);
            seen[c & 0xFF] = true;
            sb.append(c);
        }
        // The extras in ascending order; writeFont places their glyphs after the fixed ones and
        // writes the chars into the .cfo in this same order.
        return sb.toString();
    }

    /**
     * Renders one font. Glyph order: '!'..'~' (0-93), a blank glyph 94 (never used), then the
     * extra chars. Each glyph cell is its ink width; BitmapFont adds 1 px spacing. Pixels are
     * white, fully opaque or fully transparent (the game tints every non-transparent pixel):
     * glyphs are rendered anti-aliased and pixels with alpha >= threshold kept (0: no anti-aliasing).
     */
    static void writeFont(String name, String ttf, int lineHeight, int spaceWidth, int threshold, String extras) throws Exception {
        // Font.createFont gives a font of size 1; every size used below comes from deriveFont.
        Font base = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + ttf));
        StringBuilder glyphs = new StringBuilder();
        // '!' to '~' become glyphs 0-93 in code order; space has no glyph of its own because
        // spaceWidth covers it.
        for (char c = 33; c <= 126; c++) glyphs.append(c);
        // A space renders no ink, so glyphCell turns it into a blank cell spaceWidth wide.
        glyphs.append(' ');                       // glyph 94: blank
        glyphs.append(extras);

        // Largest size whose ink (all glyphs, accents included) fits in lineHeight rows.
        float size = lineHeight;
        // Holds {top, bottom} ink rows from the last measurement, which is the one for the size
        // finally chosen.
        int[] box;
        // Starts at lineHeight px and steps down by 0.25 until the ink of all glyphs, accents
        // included, spans at most lineHeight rows. Example for 12: with top ink at row 17 and
        // bottom at row 29 the span is 13 rows, so the size drops and the glyphs are measured
        // again.
        while (true) {
            box = inkBox(base.deriveFont(size), glyphs.toString(), lineHeight, threshold);
            if (box[1] - box[0] + 1 <= lineHeight) break;
            size -= 0.25f;
        }
        Font font = base.deriveFont(size);
        // inkBox rendered with the baseline at row 2 * lineHeight; the new baseline shifts all ink
        // by lineHeight - top. With lineHeight 12 and top 17: baseline 36 - 17 = 19, a shift of 19
        // - 24 = -5, so the top ink moves from row 17 to row 12, the first row glyphCell keeps.
        int baseline = 3 * lineHeight - box[0];   // puts the highest ink on row 0 of the cell

        // The atlas is always 128 px wide; only its height depends on the glyphs.
        int imageWidth = 128;
        List<BufferedImage> cells = new ArrayList<>();
        int x = 0, rows = 1;
        // This first pass renders and measures the cells and counts rows, so the atlas height is
        // known before any drawing. Example: cells filling up to x = 120 followed by a 9-px cell
        // give 129 > 128, so that cell starts a new row at x = 0.
        for (int i = 0; i < glyphs.length(); i++) {
            BufferedImage cell = glyphCell(font, glyphs.charAt(i), lineHeight, baseline, spaceWidth, threshold);
            if (x + cell.getWidth() > imageWidth) { x = 0; rows++; }   // same wrap as BitmapFont.load
            x += cell.getWidth();
            cells.add(cell);
        }
        // One lineHeight-high row of cells per counted row.
        BufferedImage atlas = image(imageWidth, rows * lineHeight);
        Graphics2D g = atlas.createGraphics();
        x = 0;
        int y = 0;
        // This pass repeats the wrap rule of the first one exactly, so each cell lands on a row
        // the atlas has room for; changing one loop without the other would cut off cells or leave
        // empty rows.
        for (BufferedImage cell : cells) {
            if (x + cell.getWidth() > imageWidth) { x = 0; y += lineHeight; }
            g.drawImage(cell, x, y, null);
            x += cell.getWidth();
        }
        g.dispose();
        png(atlas, name + ".png");

        // The .cfo holds a six-byte header, then one width byte per glyph, then the extra chars.
        try (DataOutputStream o = open(name + ".cfo")) {
            o.writeByte(1);                       // version
            o.writeByte(0);                       // first: the loader adds 33 -> '!'
            o.writeByte(94);                      // last: contiguous range ends at 94 + 32 = '~'
            // 95 fixed glyphs plus the extras. writeByte keeps only the low 8 bits, so the total
            // must stay at or below 255; the 68 extras always added already make at least 163.
            o.writeByte(cells.size());            // glyph count (read unsigned)
            o.writeByte(lineHeight);
            o.writeByte(spaceWidth);              // default width: space and unknown chars
            // Widths are written in atlas order, so the i-th width belongs to the i-th cell drawn
            // above.
            for (BufferedImage cell : cells) o.writeByte(cell.getWidth());
            // writeChar writes each char as two big-endian bytes; there are glyph count - 95 of
            // them, in the order fontChars returned.
            for (char c : extras.toCharArray()) o.writeChar(c);   // glyphCount - 95 extra chars
        }
        System.out.printf("font %s: %s %.2fpx, lineHeight %d, %d glyphs, atlas %dx%d%n",
                name, ttf, size, lineHeight, cells.size(), imageWidth, rows * lineHeight);
    }

    /**
     * Draws one char in white on a transparent w x h canvas with its baseline on the given row,
     * then turns every pixel into either opaque white or fully transparent.
     */
    static BufferedImage renderGlyph(Font font, char c, int w, int h, int baseline, int threshold) {
        BufferedImage img = image(w, h);
        Graphics2D g = img.createGraphics();
        // Anti-aliasing is on only when a threshold will cut its soft edges; with threshold 0 the
        // glyph is rendered hard-edged from the start.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                threshold > 0 ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // Without fractional metrics the glyph is placed at whole-pixel positions, so every call
        // renders the same char identically.
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        // Drawing at w / 3 leaves a third of the canvas to the left for ink that reaches past the
        // pen position.
        g.drawString(String.valueOf(c), w / 3, baseline);
        g.dispose();
        // Threshold the coverage: crisp pixels survive tinting unchanged.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Alpha is the top byte of getRGB; the unsigned shift keeps it in 0-255 instead of
                // sign-extending it.
                int alpha = img.getRGB(x, y) >>> 24;
                // Example with threshold 0x70: an edge pixel of alpha 100 is dropped and one of
                // alpha 200 becomes opaque white. With threshold 0 every pixel that has any ink is
                // kept.
                img.setRGB(x, y, alpha > 0 && alpha >= threshold ? 0xFFFFFFFF : 0);
            }
        }
        return img;
    }

    /** {top, bottom} ink rows over all glyphs, rendered with the baseline at row 2 * lineHeight. */
    static int[] inkBox(Font font, String glyphs, int lineHeight, int threshold) {
        // Both start out of range, so the first ink pixel sets top and bottom.
        int top = Integer.MAX_VALUE, bottom = -1;
        for (char c : glyphs.toCharArray()) {
            // A square canvas 3 * lineHeight wide with the baseline at 2 * lineHeight leaves 2 *
            // lineHeight rows above it and lineHeight below; for 12 px that is 36 x 36 with the
            // baseline on row 24.
            BufferedImage img = renderGlyph(font, c, 3 * lineHeight, 3 * lineHeight, 2 * lineHeight, threshold);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    if (img.getRGB(x, y) != 0) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
                }
            }
        }
        // Rows are in canvas coordinates: writeFont uses bottom - top + 1 as the ink height and
        // top for the baseline shift.
        return new int[]{top, bottom};
    }

    /** One glyph cropped to its ink columns; an inkless glyph becomes a blank cell. */
    static BufferedImage glyphCell(Font font, char c, int lineHeight, int baseline, int blankWidth, int threshold) {
        // Same canvas as inkBox but with the shifted baseline, so the ink of every glyph falls
        // within rows lineHeight to 2 * lineHeight - 1.
        BufferedImage img = renderGlyph(font, c, 3 * lineHeight, 3 * lineHeight, baseline, threshold);
        int left = Integer.MAX_VALUE, right = -1;
        // Scans all rows for the leftmost and rightmost ink column.
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                if (img.getRGB(x, y) != 0) { left = Math.min(left, x); right = Math.max(right, x); }
            }
        }
        // A char with no ink (space, glyph 94, or one the font does not draw) becomes a
        // transparent cell blankWidth wide and lineHeight high.
        if (right < 0) return image(blankWidth, lineHeight);
        // Crops to the ink columns and to the middle lineHeight rows; no side bearing is kept, so
        // an 'l' with ink in columns 13-14 gives a cell 2 px wide.
        return img.getSubimage(left, lineHeight, right - left + 1, lineHeight);
    }

    // ---------------------------------------------------------------- sprite sheets
    /** Packs regions of the given sizes left to right, wrapping at width; returns {x, y, w, h}. */
    static int[][] pack(int[][] sizes, int width) {
        // Regions are placed in index order in rows and never reordered, so region i of the result
        // always belongs to size i.
        int[][] r = new int[sizes.length][];
        int x = 0, y = 0, rowH = 0;
        for (int i = 0; i < sizes.length; i++) {
            int w = sizes[i][0], h = sizes[i][1];
            // A region that would pass the width starts a new row below the tallest region of the
            // current one. MM_SIZES at width 48: regions 0-5 fill row 0 up to x = 42, region 6 (7
            // wide) would reach 49, so it starts row 2 at y = 11; region 11 wraps again to y = 23.
            if (x + w > width) { x = 0; y += rowH; rowH = 0; }
            r[i] = new int[]{x, y, w, h};
            x += w;
            // The row height is the tallest region placed in the row so far.
            rowH = Math.max(rowH, h);
        }
        return r;
    }

    /**
     * The lowest bottom edge, max(y + h), over all regions; for MM_SIZES at width 48 that is 23 +
     * 12 = 35.
     */
    static int height(int[][] regions) {
        int h = 0;
        for (int[] r : regions) h = Math.max(h, r[1] + r[3]);
        return h;
    }

    /**
     * .csp layout: int version, UTF image name, int region count, then x, y, w, h as ints for each
     * region in index order. mm.csp with 15 regions comes to 4 + 8 + 4 + 15 × 16 = 256 bytes.
     */
    static void writeSheet(String csp, String png, int[][] regions) throws IOException {
        try (DataOutputStream o = open(csp)) {
            o.writeInt(1);                        // version (ignored)
            o.writeUTF(png);                      // image name, no leading '/'
            o.writeInt(regions.length);
            for (int[] r : regions) for (int v : r) o.writeInt(v);
        }
    }

    /**
     * Shape and text anti-aliasing are both off, so every drawn pixel is a solid colour and the
     * pixels around it stay transparent.
     */
    static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    /**
     * Loads DejaVuSans-Bold from disk again on every call.
     */
    static void centredText(Graphics2D g, String s, int x, int y, int w, int h, float size, int rgb) throws Exception {
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSans-Bold.ttf")).deriveFont(size);
        g.setFont(f);
        g.setColor(new Color(rgb));
        java.awt.FontMetrics m = g.getFontMetrics();
        // Centres by string width, and puts the baseline at y + (h + ascent - descent) / 2 so that
        // the text between ascent and descent sits in the middle of the box. Example: h 12, ascent
        // 9, descent 2 give a baseline at y + 9.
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

    /**
     * Packs to a 48 x 35 sheet; the drawing calls below reach each picture through the region
     * index MM_SIZES gives it.
     */
    static void writeMenuSheet() throws Exception {
        int[][] r = pack(MM_SIZES, 48);
        BufferedImage img = image(48, height(r));
        Graphics2D g = graphics(img);
        coin(g, r[0], 0xC0C0C8, 0x707078);
        coin(g, r[1], 0xFFD030, 0xA07010);
        // {inner, outer} flame colours, one pair per torch frame, drawn into regions 2, 3 and 6 in
        // that order.
        int[][] flame = {{0xFFE040, 0xFF8000}, {0xFFB020, 0xE04000}, {0xFFF080, 0xFF6000}};
        int[] torchRegions = {2, 3, 6};
        // i goes in as the frame number, which changes the flame's shape in torch.
        for (int i = 0; i < 3; i++) torch(g, r[torchRegions[i]], flame[i][0], flame[i][1], i);
        arrow(g, r[4], true, 0xFFFF00);
        arrow(g, r[5], false, 0xFFFF00);
        arrow(g, r[7], true, 0xFFFFFF);
        arrow(g, r[8], false, 0xFFFFFF);
        int[] medal = {0xE04040, 0x40A0E0, 0x40C040};
        for (int k = 0; k < 3; k++) {
            // Medal k is drawn lit in region 9 + 2k and grey in 10 + 2k: A in 9 and 10, B in 11
            // and 12, C in 13 and 14.
            medal(g, r[9 + 2 * k], medal[k], "ABC".substring(k, k + 1), true);
            medal(g, r[10 + 2 * k], 0x606060, "ABC".substring(k, k + 1), false);
        }
        g.dispose();
        png(img, "mm.png");
        // The sheet names the PNG written on the line before, and its regions are the ones drawn
        // into.
        writeSheet("mm.csp", "mm.png", r);

        // Sequences: {name, entry x, entry y, delay, region per frame...}; one entry per frame.
        Object[][] seqs = {
            {"sc", 0, 2, 10, new int[]{0}},       // coin icons: drawn at (x, text top); 8 px on a 12 px line
            {"gc", 0, 2, 10, new int[]{1}},
            {"torch", -3, -6, 4, new int[]{2, 3, 6, 3}},   // centred on the cursor row
        };
        // One record per sequence; the layout matches writeAnimation's, with one entry per frame.
        try (DataOutputStream o = open("mm.csa2")) {
            o.writeByte(1);                       // version
            o.writeUTF("mm.csp");                 // sheet, no leading '/'
            // The sequence count is an int; each sequence then holds a UTF name, a short frame
            // count and a short entries-per-frame count, followed by 8 bytes per entry.
            o.writeInt(seqs.length);
            for (Object[] s : seqs) {
                int[] frames = (int[]) s[4];
                o.writeUTF((String) s[0]);
                o.writeShort(frames.length);      // frame count
                o.writeShort(1);                  // entries per frame
                for (int region : frames) {
                    // One delay for all frames of a sequence: the torch's 4 gives 4 updates a
                    // frame, so 16 updates for the cycle 2, 3, 6, 3.
                    o.writeByte((Integer) s[3]);  // delay in updates
                    // x and y go out as signed 16-bit values, so the torch's -3 and -6 are written
                    // as 0xFFFD and 0xFFFA.
                    o.writeShort((Integer) s[1]);
                    o.writeShort((Integer) s[2]);
                    // An index into mm.csp, which has regions 0-14.
                    o.writeByte(region);
                    o.writeByte(0);               // layer
                    o.writeBoolean(false);        // flip
                }
            }
        }
    }

    static void coin(Graphics2D g, int[] r, int face, int rim) {
        g.setColor(new Color(rim));
        // The rim colour fills the whole oval and the face is inset 1 px on every side, which
        // leaves a 1-px rim: in an 8 x 8 coin the face is 6 x 6.
        g.fillOval(r[0], r[1], r[2], r[3]);
        g.setColor(new Color(face));
        g.fillOval(r[0] + 1, r[1] + 1, r[2] - 2, r[3] - 2);
        g.setColor(new Color(0xFFFFFF));
        // A 1 x 2 white highlight near the top left of the face.
        g.fillRect(r[0] + 2, r[1] + 2, 1, 2);
    }

    static void torch(Graphics2D g, int[] r, int inner, int outer, int frame) {
        int x = r[0], y = r[1];
        g.setColor(new Color(0x8B5A2B));
        // The handle is a 3 x 5 bar at the bottom of the 7 x 11 region.
        g.fillRect(x + 2, y + 6, 3, 5);           // handle
        g.setColor(new Color(outer));
        // Frame 0 draws a 5 x 6 flame at (1, 1); frame 1 widens it to 6 px starting at x 0, and
        // frame 2 raises it to y 0, so the flame flickers across the three frames.
        g.fillOval(x + (frame == 1 ? 0 : 1), y + (frame == 2 ? 0 : 1), 5 + (frame == 1 ? 1 : 0), 6);
        g.setColor(new Color(inner));
        // The 3 x 3 inner core stays in place in every frame.
        g.fillOval(x + 2, y + 3, 3, 3);
    }

    static void arrow(Graphics2D g, int[] r, boolean left, int rgb) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        // The point is on the side the arrow faces, at row h / 2, and the base spans the full
        // height on the other side: a 6 x 9 left arrow has corners (x + 6, y), (x, y + 4) and (x +
        // 6, y + 9).
        Polygon p = left
                ? new Polygon(new int[]{x + w, x, x + w}, new int[]{y, y + h / 2, y + h}, 3)
                : new Polygon(new int[]{x, x + w, x}, new int[]{y, y + h / 2, y + h}, 3);
        g.setColor(new Color(rgb));
        g.fillPolygon(p);
    }

    static void medal(Graphics2D g, int[] r, int rgb, String letter, boolean on) throws Exception {
        // A gold ring when on, dark grey when off; the inner disc is inset 1 px, which leaves the
        // ring 1 px wide.
        g.setColor(new Color(on ? 0xFFD030 : 0x404040));
        g.fillOval(r[0], r[1], r[2], r[3]);
        g.setColor(new Color(rgb));
        g.fillOval(r[0] + 1, r[1] + 1, r[2] - 2, r[3] - 2);
        // The letter is drawn at 9 pt, white when on and grey when off.
        centredText(g, letter, r[0], r[1], r[2], r[3], 9f, on ? 0xFFFFFF : 0x909090);
    }

    /** ul.csp: 0-10 upgrade pictures (owned), 11-21 the same upgrades not owned; 40x40 each. */
    static final String[] UL_LABELS = {"C1", "C2", "B1", "B2", "B3", "D1", "D2", "A1", "A2", "A3", "A4"};
    /**
     * Parallel to UL_LABELS: colour i fills upgrade i, and both hold 11 entries, matching the loop
     * in writeUpgradeSheet.
     */
    static final int[] UL_COLOURS = {0x3070E0, 0x30B0F0, 0xE03040, 0xF06070, 0xB01830, 0x30A040, 0x80D040,
        0xD04030, 0x3050D0, 0x30A030, 0xD0A020};

    /**
     * 22 regions of 40 x 40 at width 440 give exactly 11 per row: owned upgrades on row 0 and
     * not-owned ones on row 1, so region 11 + i is the not-owned form of region i and the image is
     * 440 x 80.
     */
    static void writeUpgradeSheet() throws Exception {
        int[][] sizes = new int[22][];
        for (int i = 0; i < 22; i++) sizes[i] = new int[]{40, 40};
        int[][] r = pack(sizes, 440);
        BufferedImage img = image(440, height(r));
        Graphics2D g = graphics(img);
        for (int i = 0; i < 11; i++) {
            upgradeBox(g, r[i], UL_COLOURS[i], 0xFFFFFF, UL_LABELS[i]);
            // A not-owned picture is a grey tone of the same colour, with dark ink and a "?" after
            // the label.
            upgradeBox(g, r[11 + i], grey(UL_COLOURS[i]), 0x202020, UL_LABELS[i] + "?");
        }
        g.dispose();
        png(img, "ul.png");
        writeSheet("ul.csp", "ul.png", r);
    }

    static int grey(int rgb) {
        // Half the channel mean plus 40. Example 0x3070E0: 48 + 112 + 224 = 384, 384 / 6 = 64, 64
        // + 40 = 104, so the grey is 0x686868. The result always lies in 40-167, so it fits one
        // byte.
        int v = (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 6 + 40;
        // The same value in all three channels gives a neutral grey.
        return v << 16 | v << 8 | v;
    }

    static void upgradeBox(Graphics2D g, int[] r, int fill, int ink, String label) throws Exception {
        g.setColor(new Color(fill));
        g.fillRect(r[0], r[1], r[2], r[3]);
        // A 2-px stroke in a darker tone; drawn at an inset of 1 with size minus 2, it stays
        // inside the box.
        g.setColor(new Color(fill).darker());
        g.setStroke(new BasicStroke(2));
        g.drawRect(r[0] + 1, r[1] + 1, r[2] - 2, r[3] - 2);
        // The label is drawn at 13 pt in the ink colour, centred in the 40 x 40 box.
        centredText(g, label, r[0], r[1], r[2], r[3], 13f, ink);
    }

    // ================================================================ stages
    // Stage data read by TileMap and PlayScene: the maps /L_i.ctm (the stage index), the key-gate
    // patches /L_if.ctm, the tile atlases /{t}.png, /b{t}.png, /f{t}.png (t = theme + 1), the stage
    // object sheets /ex{t}.csp, the goal pictures /sp1-3.png, the particle sheet /pt.csp and the
    // animations /c{n}.csa2 (player), /ai{t}.csa2 (enemies) and /m.csa2 (HUD and pickups).
    //
    // A map is written as text rows, one character a tile. The character gives the collision
    // layer 1 and the object layer 3 (values as the code reads them: layer 1 code c is stored as
    // c + 1, layer 3 code c as c + 1); layer 0 is a background pattern, layer 2 foreground.
    //   layer 1:  # wall (c 1)   = one-way floor (c 36)   - drop-through floor (c 30)
    //             H ladder (c 40)   ^ spikes, kill (c 46)   o rope hook (value 71)
    //             E exit (c 79)   ~ blinking tile (value 61)   ; foreground bush (layer 2)
    //   layer 3:  P player start (value 1)   r respawn point (c 31)   c coin +10 (c 24)
    //             C coin +100 (c 25)   A B K keys A, B, C (c 26-28)   s shield (c 29)
    //             ? hint marker, hidden item 0 (c 64)   1 2 3 wall with the gate anchor of key
    //             A, B, C (values 78-80): the top of the wall the key's patch opens
    //             w walker (enemy 5)   g shooter (enemy 1)   f flyer (enemy 2)   x breakable (15)
    //             z chaser (enemy 23)   G goal object (enemy 18)   | enemy turn marker (value 127)
    //             p patrol platform (c 44)   F falling platform (c 46)   h platform held by
    //             switch S (c 104, flag 0)   S switch (c 88, flag 0)   T switch (c 96, flag 8)
    //             D gate held by switch T (c 112, flag 8)   X crate (c 120)
    //             R hanging rope (c 80)   Z swing rope (c 87)   M spiked pendulum (c 84)
    //             < > u v platform direction and path markers (values 36, 34, 33, 35)
    //             % platform speed 3 (value 38), beside the platform's marker
    static final String TILE_CHARS = ".#=-H^oE~;PrcCABKs?123wgfxzG|pFhSTDXRZM<>uv%";

    /** {layer 1, layer 3, layer 2} for each char of TILE_CHARS. */
    static final int[][] TILE_VALUES = {
        {0, 0, 0}, {2, 0, 0}, {37, 0, 0}, {31, 0, 0}, {41, 0, 0}, {47, 0, 0}, {71, 0, 0}, {80, 0, 0},
        {61, 0, 0}, {0, 0, 2},
        {0, 1, 0}, {0, 32, 0}, {0, 25, 0}, {0, 26, 0}, {0, 27, 0}, {0, 28, 0}, {0, 29, 0}, {0, 30, 0},
        {0, 65, 0}, {2, 78, 0}, {2, 79, 0}, {2, 80, 0},
        {0, 6, 0}, {0, 2, 0}, {0, 3, 0}, {0, 16, 0}, {0, 24, 0}, {0, 19, 0}, {0, 127, 0},
        {0, 45, 0}, {0, 47, 0}, {0, 105, 0}, {0, 89, 0}, {0, 97, 0}, {0, 113, 0}, {0, 121, 0},
        {0, 81, 0}, {0, 88, 0}, {0, 85, 0},
        {0, 36, 0}, {0, 34, 0}, {0, 33, 0}, {0, 35, 0}, {0, 38, 0},
    };

    /**
     * One stage: file number, header bytes (theme 0-3, type, title slot 0-5) and rows; a key-gate
     * patch, when the stage has a gate anchor, is laid in at that anchor by PlayScene.
     */
    static final class Stage {
        /**
         * file names the map files (L_{file}.ctm), theme picks the atlas set t = theme + 1, and
         * theme, type and slot are written into the map header.
         */
        final int file, theme, type, slot;
        /**
         * One string per map row, top row first, one char per tile; writeMap requires every row to
         * have the same length.
         */
        final String[] rows;
        /**
         * Not final: it is set after construction through patch() and stays null for stages
         * without one, in which case writeStages writes no patch file.
         */
        String[] patch;

        Stage(int file, int theme, int type, int slot, String... rows) {
            this.file = file; this.theme = theme; this.type = type; this.slot = slot; this.rows = rows;
        }

        /**
         * Returns this so that it chains onto the constructor inside the STAGES initializer. Each
         * of its three uses passes ".", ".", ".", ".": a map one tile wide and four tall, all
         * empty.
         */
        Stage patch(String... rows) { patch = rows; return this; }
    }

    /**
     * Six stages, two to a group (slots 0-1, 2-3, 4-5). AppHost sets the stage kinds (stage 2 opens
     * with the "careful" message) and the key-stage flags (stage 3: exit locked until a key).
     */
    static final Stage[] STAGES = {
        // 0, "Jungle 1": a wall to jump off, one-way and drop-through floors, ladders, spikes, coins, a shield,
        // a respawn point, a walker, a hint marker, the exit
        new Stage(0, 0, 0, 0,
            "##################################################",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#....................................H...........#",
            "#....................................H..CC.......#",
            "#....................................H=====......#",
            "#......................H.............H.......#...#",
            "#......................H...cc........H.......#...#",
            "#......................H--------.....H.......#...#",
            "#.........Cc...........H.............H......##...#",
            "#........====...#......H.............H......##...#",
            "#......C........#.........c...C.............##.E.#",
            "#.P..cc.....;;s.#.....r.|...w...|.?.........##.E.#",
            "##################^^^#############################",
            "##################################################",
            "##################################################"),
        // 1, "Jungle Gate": a spiked pendulum, a flyer, a bar of rope hooks over a deep pit (the fall costs
        // a life), a breakable, a hanging rope over a shallower pit (a heart; a ladder leads out), a swing
        // rope down to the last part, where a second hanging rope reaches the ground
        new Stage(1, 0, 0, 1,
            "################################################################",
            "#..............................................................#",
            "#..............................................................#",
            "#.........M....................................................#",
            "#..............................................................#",
            "#.............|................................................#",
            "#...................................R..........................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............f.....ooooo.....................................#",
            "#..............................................................#",
            "#.P.r.?.........|..............................................#",
            "#####################..........................................#",
            "#####################..........................................#",
            "#####################..................H.Z..........R..........#",
            "#####################.......r.x........H.......................#",
            "#####################......#######.....H#####..................#",
            "#####################......#######.....H#####..................#",
            "#####################......#######.....H#####..................#",
            "#####################......#######.....H#####..................#",
            "#####################......#######.....H#####................E.#",
            "#####################......#######.....H#####..r..c.c.C......E.#",
            "#####################......#######.....H########################",
            "#####################......#######.....H########################",
            "#####################......#######.....H########################",
            "#####################......#######.....H########################",
            "#####################......#######.....H########################",
            "#####################......#######.....H########################",
            "#####################......#######.....H########################",
            "#####################......#######.....H########################",
            "#####################......#######.....H########################",
            "#####################......#######.....H########################",
            "#####################......#######......########################",
            "#####################......#######......########################",
            "#####################......#####################################",
            "#####################......#####################################",
            "#####################......#####################################",
            "################################################################",
            "################################################################",
            "################################################################"),
        // 2, "Caves 1" (stage kind 1: the careful message): blinking crystals, a crate, a shooter, a
        // patrol platform over a pit that leaves the map, a falling platform, switch S releasing a lift,
        // switch T opening gate D
        new Stage(2, 1, 0, 2,
            "################################################################",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#........~................................v...c.T.C............#",
            "#............................................========..........#",
            "#...~..........................................................#",
            "#............~.................................................#",
            "#..............................................................#",
            "#.....................c.C......................................#",
            "#.......................................................D......#",
            "#.....X............>...........................................#",
            "#.................>p.......<....F........%h...................E#",
            "#.P........|..g..|.%.........r........S...u...................E#",
            "##################..........###.....############################",
            "##################..........###.....############################",
            "##################..........###.....############################"),
        // 3, "Cave Gate" (key stage): the exit locked until a key, a walker, key A and the wall it opens
        // (out of view from the key, so the patch is drawn as it scrolls in), a shield, a hint marker, key B
        new Stage(3, 1, 0, 3,
            "################################################################",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#..............................................................#",
            "#...................................................1..........#",
            "#...................................................#..........#",
            "#.....cc..E.........................................#.....C.C..#",
            "#.P.......E..|....w....|..A...s...?.................#...B......#",
            "################################################################",
            "################################################################",
            "################################################################").patch(".", ".", ".", "."),
        // 4, "Temple 1" (type 2, goal picture sp2): key B and its wall, a shooter, the goal object
        new Stage(4, 2, 2, 4,
            "########################################################",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#......................................................#",
            "#....................................2.................#",
            "#.............CC.....................#.................#",
            "#....................................#.................#",
            "#.P.......B.......|...g.....|........#............G....#",
            "########################################################",
            "########################################################",
            "########################################################").patch(".", ".", ".", "."),
        // 5, "Treasure Hall" (type 5): key C and its wall, the chaser that runs once key C is held
        new Stage(5, 3, 5, 5,
            "########################################################################",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#......................................................................#",
            "#...............................z.......................3..............#",
            "#.................=======...............................#..............#",
            "#.......................................................#...c.c.C.....E#",
            "#.P...........................K.........................#.............E#",
            "########################################################################",
            "########################################################################",
            "########################################################################").patch(".", ".", ".", "."),
    };

    static void writeStages() throws Exception {
        for (Stage s : STAGES) {
            // Stage n becomes L_n.ctm; stage 0, for example, writes L_0.ctm with a 50 x 30 map.
            writeMap("L_" + s.file + ".ctm", s, s.rows);
            if (s.patch != null) {
                // The patch file carries the same theme, type and slot header as its stage's map.
                writeMap("L_" + s.file + "f.ctm", s, s.patch);
            }
        }
        for (int t = 1; t <= 4; t++) {
            // All four theme sets are written; the stages use themes 0-3, so each set has a map
            // that draws from it.
            writeAtlases(t);
        }
        // Runs after the maps and atlases; it writes the player, HUD, enemy, stage object and
        // particle sheets with their sequences, plus the goal pictures.
        writeStageSprites();
    }

    /**
     * .ctm version 5 (see TileMap.loadMap): short version, width, height, layer count; byte string
     * count, byte; short; bytes theme, type, slot, 0; then four dense layers, each a short and
     * height x width bytes.
     */
    static void writeMap(String name, Stage s, String[] rows) throws IOException {
        // The width comes from row 0 and every other row is checked against it; a patch of "."
        // rows gives a width of 1 and a height of 4.
        int h = rows.length, w = rows[0].length();
        // Four zero-filled layers of h x w bytes: 0 background, 1 collision, 2 foreground, 3
        // objects.
        byte[][][] layers = new byte[4][h][w];
        for (int y = 0; y < h; y++) {
            // A ragged row stops the run and names the file and the row.
            if (rows[y].length() != w) throw new IllegalStateException(name + ": row " + y + " is not " + w + " wide");
            for (int x = 0; x < w; x++) {
                // The char's position in TILE_CHARS indexes TILE_VALUES, so the two must keep the
                // same length (44) and order. '#' at 1 gives {2, 0, 0}; 'E' at 7 gives layer 1
                // value 80, which is code 79 + 1; '1' at 19 gives a wall (2) on layer 1 and 78 on
                // layer 3.
                int k = TILE_CHARS.indexOf(rows[y].charAt(x));
                // An unknown char stops the run instead of writing a zero tile.
                if (k < 0) throw new IllegalStateException(name + ": unknown tile '" + rows[y].charAt(x) + "'");
                // A checker of 2 x 2-tile blocks holding values 2 and 3, i.e. cells 1 and 2 of
                // b{t}.png: tiles (0-1, 0-1) get 2, (2, 0) gets 3 and (2, 2) gets 2 again.
                layers[0][y][x] = (byte) (2 + ((x / 2 + y / 2) & 1));   // background cells 1 and 2
                // The (byte) casts never wrap negative because no TILE_VALUES entry is above 127.
                layers[1][y][x] = (byte) TILE_VALUES[k][0];
                layers[3][y][x] = (byte) TILE_VALUES[k][1];
                layers[2][y][x] = (byte) TILE_VALUES[k][2];
            }
        }
        // The header is 16 bytes, followed by 2 + w × h bytes per layer: stage 0 at 50 × 30 comes
        // to 16 + 4 × 1502 = 6024 bytes.
        try (DataOutputStream o = open(name)) {
            o.writeShort(5);
            o.writeShort(w);
            o.writeShort(h);
            o.writeShort(4);
            o.writeByte(0);                       // no strings
            o.writeByte(0);
            o.writeShort(0);
            // Theme, type and slot are one byte each, followed by a fixed 0.
            o.writeByte(s.theme);
            o.writeByte(s.type);
            o.writeByte(s.slot);
            o.writeByte(0);
            // Layers go out in index order 0, 1, 2, 3, each as a short 0 followed by its rows top
            // to bottom.
            for (byte[][] layer : layers) {
                o.writeShort(0);
                for (byte[] row : layer) o.write(row);
            }
        }
    }

    // ---------------------------------------------------------------- tile atlases
    // Cells are 8x8, eight to a row; map value v draws cell v - 1.
    static final int[][] THEME_COLOURS = {   // wall, floor, background a, background b, sky
        {0x6B4A2B, 0x3C8C2C, 0x1E3A1A, 0x24441F, 0x2C5A30},
        {0x5A5F6E, 0x6C7A8C, 0x1A1C28, 0x20222F, 0x303448},
        {0xB08A50, 0xC8A060, 0x3A2A18, 0x44321C, 0x6A5030},
        {0x6A3A8A, 0xD0A030, 0x24102E, 0x2C1438, 0x402050},
    };

    static void cell(Graphics2D g, int c, int fill, int edge) {
        // Cell c sits at column c % 8 and row c / 8 of an 8-wide grid of 8-px cells; c = 46 lands
        // at (48, 40).
        int x = (c % 8) * 8, y = (c / 8) * 8;
        g.setColor(new Color(fill));
        g.fillRect(x, y, 8, 8);
        g.setColor(new Color(edge));
        // drawRect(x, y, 7, 7) covers 8 x 8 pixels, so the edge colour forms the cell's outer
        // ring.
        g.drawRect(x, y, 7, 7);
    }

    static void writeAtlases(int t) throws IOException {
        // Columns of THEME_COLOURS: wall, floor, background a, background b, sky.
        int[] col = THEME_COLOURS[t - 1];
        // /{t}.png: layer 1 and the fixed cells the code draws from it
        BufferedImage a = image(64, 128);
        Graphics2D g = graphics(a);
        // Map value v draws cell v - 1, so '#' (value 2) uses cell 1 here; likewise '=' 37 uses
        // cell 36, '-' 31 cell 30, 'H' 41 cell 40, '^' 47 cell 46, 'o' 71 cell 70, 'E' 80 cell 79
        // and '~' 61 cell 60.
        for (int c = 1; c <= 23; c++) cell(g, c, col[0], darker(col[0]));                  // walls
        // Cells 24-26 are brown, 27-29 grey.
        for (int c = 24; c <= 29; c++) cell(g, c, c < 27 ? 0x9A6A3A : 0x7A7A8A, 0x402010);  // platform bars
        for (int c = 30; c <= 35; c++) {                                                   // drop-through
            cell(g, c, 0xC09060, 0x604020);
            g.setColor(new Color(0x604020));
            // A darker line across row 4 of each drop-through cell, over the framed fill.
            g.drawLine((c % 8) * 8, (c / 8) * 8 + 4, (c % 8) * 8 + 7, (c / 8) * 8 + 4);
        }
        for (int c = 36; c <= 39; c++) cell(g, c, col[1], darker(col[1]));                 // one-way floor
        for (int c = 40; c <= 45; c++) {                                                   // ladder
            // Ladder cells have no fill: two rails at x + 1 and x + 6 and rungs on rows 2 and 6,
            // with the rest transparent.
            int x = (c % 8) * 8, y = (c / 8) * 8;
            g.setColor(new Color(0xE0C040));
            g.fillRect(x + 1, y, 1, 8);
            g.fillRect(x + 6, y, 1, 8);
            g.fillRect(x + 1, y + 2, 6, 1);
            g.fillRect(x + 1, y + 6, 6, 1);
        }
        for (int c = 46; c <= 49; c++) {                                                   // spikes
            int x = (c % 8) * 8, y = (c / 8) * 8;
            g.setColor(new Color(0xE02020));
            // Two red triangles per cell, each 4 px wide with its base on the cell's bottom edge
            // and its point on the top edge.
            g.fillPolygon(new int[]{x, x + 2, x + 4}, new int[]{y + 8, y, y + 8}, 3);
            g.fillPolygon(new int[]{x + 4, x + 6, x + 8}, new int[]{y + 8, y, y + 8}, 3);
        }
        // Cells 60/61 and 62/63 are pairs with fill and edge colours swapped.
        cell(g, 60, 0x30C0E0, 0x1080A0);                                                   // blinking
        cell(g, 61, 0x1080A0, 0x30C0E0);
        cell(g, 62, 0xE0E030, 0xA0A010);
        cell(g, 63, 0xA0A010, 0xE0E030);
        g.setColor(new Color(0xC0C0C0));                                                   // rope hook
        // The hook is only a circle outline inside cell 70; the rest of the cell stays
        // transparent.
        g.drawOval((70 % 8) * 8 + 1, (70 / 8) * 8 + 1, 5, 5);
        g.setColor(new Color(0xFFFF60));                                                   // hint marker
        // A 2 x 4 bar above a 2 x 1 dot in cell 71, with a one-row gap between them.
        g.fillRect((71 % 8) * 8 + 3, (71 / 8) * 8 + 1, 2, 4);
        g.fillRect((71 % 8) * 8 + 3, (71 / 8) * 8 + 6, 2, 1);
        cell(g, 72, 0xC03030, 0x601010);                                                   // switch off
        cell(g, 73, 0x30C030, 0x106010);                                                   // switch on
        cell(g, 79, 0x2050E0, 0xA0C0FF);                                                   // exit
        g.dispose();
        // Saved as {t}.png, so theme 0 writes 1.png.
        png(a, t + ".png");

        // /b{t}.png: layer 0 (cells 1 and 2), story fills (cells 1-3) and the 56x112 story strip at (0, 8)
        BufferedImage b = image(64, 128);
        g = graphics(b);
        // Cells 1-3 are solid (fill equals edge); background values 2 and 3 draw cells 1 and 2.
        cell(g, 1, col[2], col[2]);
        cell(g, 2, col[3], col[3]);
        cell(g, 3, col[4], col[4]);
        // Sky gradient on rows 8-119, below cells 1-3: f = y / 111 runs from 0 on the first row
        // (pure sky col[4]) to 1 on the last (col[3]).
        for (int y = 0; y < 112; y++) {
            g.setColor(blend(col[4], col[3], y / 111f));
            g.fillRect(0, 8 + y, 56, 1);
        }
        g.setColor(new Color(col[0]));
        // A wall-coloured ridge whose peaks lie between y 70 and 100 and whose base runs along y
        // 120, covering the lower part of the strip.
        g.fillPolygon(new int[]{0, 14, 28, 42, 56, 56, 0}, new int[]{100, 80, 92, 70, 88, 120, 120}, 7);
        g.dispose();
        png(b, "b" + t + ".png");

        // /f{t}.png: layer 2 (cell 1, a bush in front of the player)
        BufferedImage f = image(64, 64);
        g = graphics(f);
        g.setColor(new Color(0x2A9A2A));
        // The bush disc starts at x 8, the column of cell 1, which layer 2 value 2 selects.
        g.fillOval(8, 2, 8, 8);
        g.dispose();
        // Saved as f{t}.png; every theme gets the same bush.
        png(f, "f" + t + ".png");
    }

    static int darker(int rgb) {
        // Color.darker scales each channel by 0.7 and truncates, and & 0xFFFFFF drops the alpha
        // byte getRGB adds. 0x6B4A2B becomes 0x4A331E (107 to 74, 74 to 51, 43 to 30).
        return new Color(rgb).darker().getRGB() & 0xFFFFFF;
    }

    static Color blend(int a, int b, float f) {
        // Linear interpolation per channel with truncation: f 0 gives a and f 1 gives b.
        Color x = new Color(a), y = new Color(b);
        return new Color((int) (x.getRed() + (y.getRed() - x.getRed()) * f), (int) (x.getGreen() + (y.getGreen() - x.getGreen()) * f),
                (int) (x.getBlue() + (y.getBlue() - x.getBlue()) * f));
    }

    // ---------------------------------------------------------------- stage sprites
    /** A sequence: name and frames, each frame {delay, x, y, region}. */
    static Object[] seq(String name, int[]... frames) {
        // The name is at index 0 and the frames at index 1; writeAnimation casts them back in that
        // order.
        return new Object[]{name, frames};
    }

    static int[] fr(int delay, int x, int y, int region) {
        // Each frame has one entry: {delay, x, y, region}.
        return new int[]{delay, x, y, region};
    }

    /**
     * Same layout as mm.csa2: byte version, UTF sheet name, int sequence count, then per sequence
     * a UTF name, a short frame count, a short 1 and 8 bytes per frame.
     */
    static void writeAnimation(String name, String sheet, List<Object[]> seqs) throws IOException {
        try (DataOutputStream o = open(name)) {
            o.writeByte(1);
            o.writeUTF(sheet);
            o.writeInt(seqs.size());
            for (Object[] s : seqs) {
                int[][] frames = (int[][]) s[1];
                o.writeUTF((String) s[0]);
                o.writeShort(frames.length);
                o.writeShort(1);
                for (int[] f : frames) {
                    o.writeByte(f[0]);
                    o.writeShort(f[1]);
                    o.writeShort(f[2]);
                    o.writeByte(f[3]);
                    // Layer 0 and no flip for every frame.
                    o.writeByte(0);
                    o.writeBoolean(false);
                }
            }
        }
    }

    /** A box figure: body, a lighter head and an eye on the side it faces (-1 left, 1 right, 0 none). */
    static void figure(Graphics2D g, int[] r, int body, int facing) {
        g.setColor(new Color(body));
        // The body fills the lower three quarters. A 10 x 24 region gets its body on rows 6-23 and
        // a head 8 px wide on rows 0-6, one row overlapping the body.
        g.fillRect(r[0], r[1] + r[3] / 4, r[2], r[3] - r[3] / 4);
        g.setColor(new Color(body).brighter());
        g.fillRect(r[0] + 1, r[1], r[2] - 2, r[3] / 4 + 1);
        g.setColor(Color.BLACK);
        // A 2 x 2 eye one pixel in from the facing side: x + 1 for left, x + w - 3 for right, none
        // for 0.
        if (facing != 0) g.fillRect(facing < 0 ? r[0] + 1 : r[0] + r[2] - 3, r[1] + 1, 2, 2);
    }

    static void writeStageSprites() throws Exception {
        writePlayer();
        writeHud();
        writeEnemies();
        writeStageObjects();
        writeParticles();
        // Sizes of the three goal pictures, written as sp1.png, sp2.png and sp3.png in this order.
        int[][] goal = {{24, 16}, {16, 24}, {12, 16}};   // goal objects of stage types 0/1/4, 2/3, 5
        for (int i = 0; i < 3; i++) {
            BufferedImage img = image(goal[i][0], goal[i][1]);
            Graphics2D g = graphics(img);
            g.setColor(new Color(0xFFD030));
            // A gold block over the lower two thirds; a 24 x 16 picture gets it from row 5.
            g.fillRect(0, goal[i][1] / 3, goal[i][0], goal[i][1] - goal[i][1] / 3);
            g.setColor(new Color(0xFFF0A0));
            // A pale oval half the picture's width and height, centred across the top.
            g.fillOval(goal[i][0] / 4, 0, goal[i][0] / 2, goal[i][1] / 2);
            g.dispose();
            png(img, "sp" + (i + 1) + ".png");
        }
    }

    /**
     * c.csp (c.png): the player, 10x24 px standing (19x47 in map units, drawn at half size with the
     * feet at the entry origin); 31/32 are never drawn, their sizes place the rope hand right and left.
     * c0-c4.csa2 (the outfits) hold sequences 0-33 in the order PlayScene plays them by index.
     */
    static void writePlayer() throws Exception {
        // 33 regions: 0-30 are drawn and 31-32 only sized.
        int[][] sizes = new int[33][];
        for (int i = 0; i < 33; i++) sizes[i] = new int[]{10, 24};
        // Crouch and crawl frames 8-13 and the crouching throws 20/21 are 15 px high, matching the
        // -15 offsets of their sequences.
        sizes[8] = sizes[9] = sizes[10] = sizes[11] = sizes[12] = sizes[13] = sizes[20] = sizes[21] = new int[]{10, 15};
        // Region 15, the fall frame, lies flat at 24 x 8.
        sizes[15] = new int[]{24, 8};
        sizes[31] = new int[]{22, 16};
        sizes[32] = new int[]{3, 16};
        // 33 regions packed at width 128: 12 fit in each 10-px-wide row until the wider regions.
        int[][] r = pack(sizes, 128);
        BufferedImage img = image(128, height(r));
        Graphics2D g = graphics(img);
        int body = 0xE07020, dark = 0xB05010;
        // One facing per drawn region 0-30 (31 entries): -1 left, 1 right, 0 no eye.
        int[] facing = {-1, 1, -1, -1, 1, 1, -1, 1, -1, 1, -1, -1, 1, 1, 0, 0, 1, -1, 1, -1, 1, -1, 1, -1, 0, 0, 0, 1, -1, 0, 0};
        for (int i = 0; i <= 30; i++) {
            // Regions 14 and 15 are red and 29 gold; 3, 5, 11, 13 and 25, the second frames of
            // walkL, walkR, crawlL, crawlR and climb, are darker, so those two-frame sequences
            // alternate tones.
            int c = i == 14 || i == 15 ? 0xE02020 : i == 29 ? 0xFFD030 : (i == 3 || i == 5 || i == 11 || i == 13 || i == 25) ? dark : body;
            figure(g, r[i], c, facing[i]);
        }
        g.dispose();
        png(img, "c.png");
        writeSheet("c.csp", "c.png", r);

        // The sequence index is the position in this list: idleL 0 ... goal 33. crouchR and crawlR
        // come before their L forms, unlike the pairs above, so any reordering changes what each
        // index plays.
        List<Object[]> s = new ArrayList<>();
        s.add(seq("idleL", fr(20, 0, -24, 0)));
        s.add(seq("idleR", fr(20, 0, -24, 1)));
        s.add(seq("walkL", fr(3, 0, -24, 2), fr(3, 0, -24, 3)));
        s.add(seq("walkR", fr(3, 0, -24, 4), fr(3, 0, -24, 5)));
        s.add(seq("jumpL", fr(20, 0, -24, 6)));
        s.add(seq("jumpR", fr(20, 0, -24, 7)));
        s.add(seq("crouchR", fr(20, 0, -15, 9)));
        s.add(seq("crouchL", fr(20, 0, -15, 8)));
        s.add(seq("crawlR", fr(4, 0, -15, 12), fr(4, 0, -15, 13)));
        s.add(seq("crawlL", fr(4, 0, -15, 10), fr(4, 0, -15, 11)));
        // hit alternates red region 14 with idle region 0 over 18 updates.
        s.add(seq("hit", fr(6, 0, -24, 14), fr(6, 0, -24, 0), fr(6, 0, -24, 14)));
        // The fall frame is 8 high, so y -8 puts its bottom on the entry origin.
        s.add(seq("fall", fr(4, -7, -8, 15)));
        s.add(seq("pushR", fr(20, 0, -24, 16)));
        s.add(seq("pushL", fr(20, 0, -24, 17)));
        s.add(seq("throwR", fr(20, 0, -24, 18)));
        s.add(seq("throwL", fr(20, 0, -24, 19)));
        s.add(seq("throwCrouchR", fr(20, 0, -15, 20)));
        s.add(seq("throwCrouchL", fr(20, 0, -15, 21)));
        s.add(seq("gripR", fr(20, 0, -24, 22)));
        s.add(seq("gripL", fr(20, 0, -24, 23)));
        s.add(seq("climb", fr(4, 0, -24, 24), fr(4, 0, -24, 25)));
        s.add(seq("ladder", fr(20, 0, -24, 24)));
        // swingR0-4 are indices 22-26, with x offsets 2i - 4 (-4, -2, 0, 2, 4) and regions
        // alternating 26 and 27.
        for (int i = 0; i < 5; i++) s.add(seq("swingR" + i, fr(20, 2 * i - 4, -24, 26 + (i % 2))));
        // ropeClimb is index 27 and uses the same frames as climb.
        s.add(seq("ropeClimb", fr(4, 0, -24, 24), fr(4, 0, -24, 25)));
        // swingL0-4 are indices 28-32 with x offsets 4, 2, 0, -2, -4 and regions 28, 27, 28, 27,
        // 28; goal follows as index 33.
        for (int i = 0; i < 5; i++) s.add(seq("swingL" + i, fr(20, 4 - 2 * i, -24, 28 - (i % 2))));
        s.add(seq("goal", fr(20, 0, -24, 29)));
        // The same list is written five times, c0 to c4, all naming c.csp, so every outfit plays
        // the same frames.
        for (int n = 0; n <= 4; n++) writeAnimation("c" + n + ".csa2", "c.csp", s);
    }

    /**
     * m.csp (m.png), PlayScene's menuSheet: 0/1 heart full/empty, 2/3 enemy shots, 4 pendulum end,
     * 5-10 key medals A/B/C on/off, 11-16 pickups (silver coin, gold coin, keys A, B, C, heart),
     * 17/18 coins turned, 27 the HUD coin width, 28 the gap before it. m.csa2: sc gc bi si gi h.
     */
    static void writeHud() throws Exception {
        int[][] sizes = new int[29][];
        // 29 regions of 8 x 8 by default; regions 19-26 keep that size and are left transparent.
        for (int i = 0; i < 29; i++) sizes[i] = new int[]{8, 8};
        sizes[0] = sizes[1] = new int[]{8, 7};
        sizes[2] = sizes[3] = new int[]{6, 6};
        sizes[4] = new int[]{16, 16};
        for (int i = 5; i <= 10; i++) sizes[i] = new int[]{12, 12};
        // Region 28 is sized 11 x 8 but not drawn into.
        sizes[28] = new int[]{11, 8};
        // Packed at width 64.
        int[][] r = pack(sizes, 64);
        BufferedImage img = image(64, height(r));
        Graphics2D g = graphics(img);
        // Region 0 is the full heart and region 1 the empty one, in a dark tone.
        heart(g, r[0], 0xE02030);
        heart(g, r[1], 0x503038);
        g.setColor(new Color(0xFF8020));
        g.fillOval(r[2][0], r[2][1], 6, 6);
        g.setColor(new Color(0xFFE040));
        g.fillOval(r[3][0], r[3][1], 6, 6);
        g.setColor(new Color(0x909090));
        // A 12 x 12 disc inset 2 px in its 16 x 16 region, then four 3 x 3 studs at offsets 0 and
        // 13 on each axis, i.e. in the corners.
        g.fillOval(r[4][0] + 2, r[4][1] + 2, 12, 12);
        g.setColor(new Color(0xE0E0E0));
        for (int k = 0; k < 4; k++) g.fillRect(r[4][0] + (k % 2) * 13, r[4][1] + (k / 2) * 13, 3, 3);
        int[] medal = {0xE04040, 0x40A0E0, 0x40C040};
        for (int k = 0; k < 3; k++) {
            // Lit medals A, B, C in regions 5, 7, 9 and grey ones in 6, 8, 10.
            medal(g, r[5 + 2 * k], medal[k], "ABC".substring(k, k + 1), true);
            medal(g, r[6 + 2 * k], 0x606060, "ABC".substring(k, k + 1), false);
        }
        // Regions 11 and 12 are the silver and gold pickups, drawn like the menu coins.
        coin(g, r[11], 0xC0C0C8, 0x707078);
        coin(g, r[12], 0xFFD030, 0xA07010);
        int[] key = {0xE04040, 0x40A0E0, 0x40C040};
        // Keys in regions 13-15: a 5 x 5 head, a 4 x 2 shaft to its right and a 1 x 3 tooth
        // hanging from the shaft's end.
        for (int k = 0; k < 3; k++) {
            g.setColor(new Color(key[k]));
            g.fillOval(r[13 + k][0], r[13 + k][1], 5, 5);
            g.fillRect(r[13 + k][0] + 4, r[13 + k][1] + 2, 4, 2);
            g.fillRect(r[13 + k][0] + 6, r[13 + k][1] + 4, 1, 3);
        }
        // The heart pickup in region 16 is pink, apart from the HUD hearts.
        heart(g, r[16], 0xFF60A0);
        g.setColor(new Color(0x707078));
        // Regions 17 and 18 are 2-px bars in the rim colours, a coin seen edge-on.
        g.fillRect(r[17][0] + 3, r[17][1], 2, 8);
        g.setColor(new Color(0xA07010));
        g.fillRect(r[18][0] + 3, r[18][1], 2, 8);
        // Region 27 is a gold coin.
        coin(g, r[27], 0xFFD030, 0xA07010);
        g.dispose();
        png(img, "m.png");
        writeSheet("m.csp", "m.png", r);

        List<Object[]> s = new ArrayList<>();
        // sc shows the face for 12 updates and the edge for 3, a 15-update spin; gc does the same
        // in gold.
        s.add(seq("sc", fr(12, 0, 0, 11), fr(3, 0, 0, 17)));
        s.add(seq("gc", fr(12, 0, 0, 12), fr(3, 0, 0, 18)));
        // bi, si, gi and h are single still frames: keys A, B, C and the heart pickup.
        s.add(seq("bi", fr(20, 0, 0, 13)));
        s.add(seq("si", fr(20, 0, 0, 14)));
        s.add(seq("gi", fr(20, 0, 0, 15)));
        s.add(seq("h", fr(20, 0, 0, 16)));
        writeAnimation("m.csa2", "m.csp", s);
    }

    static void heart(Graphics2D g, int[] r, int rgb) {
        g.setColor(new Color(rgb));
        // Two 4 x 4 circles side by side, then a triangle from row 2 down to a point at (x + 4, y
        // + 7), filling an 8 x 7 region.
        g.fillOval(r[0], r[1], 4, 4);
        g.fillOval(r[0] + 4, r[1], 4, 4);
        g.fillPolygon(new int[]{r[0], r[0] + 8, r[0] + 4}, new int[]{r[1] + 2, r[1] + 2, r[1] + 7}, 3);
    }

    /**
     * ai.csp (ai.png): enemy frames; ai1-ai4.csa2 name their sequences "<sprite + 1>" + l, r, d, u,
     * Active, Diel, Dier, Dead for sprites 0-6. Sizes are half the enemy box of PlayScene's
     * enemyTypes; frames are drawn with the enemy's bottom at the entry origin.
     */
    static void writeEnemies() throws Exception {
        // Seven enemy sprites, index 0-6; colour is parallel to size.
        int[][] size = {{12, 26}, {12, 26}, {12, 8}, {19, 16}, {12, 26}, {12, 26}, {18, 17}};
        int[] colour = {0x40A040, 0xA040A0, 0xC08040, 0x4080E0, 0x808080, 0x40C0C0, 0xC0C040};
        int[][] sizes = new int[size.length * 4][];
        for (int i = 0; i < size.length; i++) {
            // Four regions per sprite: 4i faces left, 4i + 1 right, 4i + 2 is a white frame
            // without an eye and 4i + 3 a short dead frame.
            sizes[4 * i] = sizes[4 * i + 1] = sizes[4 * i + 2] = size[i];
            // Dead height is max(4, h / 3): 12 x 26 gives 12 x 8, while 12 x 8 gives 12 x 4
            // because 8 / 3 = 2.
            sizes[4 * i + 3] = new int[]{size[i][0], Math.max(4, size[i][1] / 3)};
        }
        // 28 regions packed at width 128.
        int[][] r = pack(sizes, 128);
        BufferedImage img = image(128, height(r));
        Graphics2D g = graphics(img);
        for (int i = 0; i < size.length; i++) {
            figure(g, r[4 * i], colour[i], -1);
            figure(g, r[4 * i + 1], colour[i], 1);
            figure(g, r[4 * i + 2], 0xF0F0F0, 0);
            figure(g, r[4 * i + 3], darker(colour[i]), 0);
        }
        g.dispose();
        png(img, "ai.png");
        writeSheet("ai.csp", "ai.png", r);

        List<Object[]> s = new ArrayList<>();
        for (int i = 0; i < size.length; i++) {
            // Names are 1-based: sprite 0's sequences are "1l", "1r" and so on.
            String n = String.valueOf(i + 1);
            // A y offset of -h puts the frame's bottom on the entry origin.
            int h = size[i][1], base = 4 * i;
            // l and r repeat one frame, 1 px lower the second time, a small bob.
            s.add(seq(n + "l", fr(6, 0, -h, base), fr(6, 0, -h + 1, base)));
            s.add(seq(n + "r", fr(6, 0, -h, base + 1), fr(6, 0, -h + 1, base + 1)));
            // d shows left then right, u right then left.
            s.add(seq(n + "d", fr(6, 0, -h, base), fr(6, 0, -h + 1, base + 1)));
            s.add(seq(n + "u", fr(6, 0, -h, base + 1), fr(6, 0, -h + 1, base)));
            // Active alternates the white frame with the left and right ones every 4 updates.
            s.add(seq(n + "Active", fr(4, 0, -h, base + 2), fr(4, 0, -h, base), fr(4, 0, -h, base + 2), fr(4, 0, -h, base + 1)));
            s.add(seq(n + "Diel", fr(3, 0, -h, base + 2), fr(3, 0, -h, base), fr(3, 0, -h, base + 2)));
            s.add(seq(n + "Dier", fr(3, 0, -h, base + 2), fr(3, 0, -h, base + 1), fr(3, 0, -h, base + 2)));
            // The dead frame uses its own height as the offset, so it also rests on the origin.
            s.add(seq(n + "Dead", fr(20, 0, -sizes[base + 3][1], base + 3)));
        }
        // The same 56 sequences (8 for each of 7 sprites) are written to ai1-ai4.
        for (int t = 1; t <= 4; t++) writeAnimation("ai" + t + ".csa2", "ai.csp", s);
    }

    /**
     * ex.csp (ex.png), PlayScene's dialogue sheet, shared by ex1-ex4.csp: 0/1 crate 24x24, 2/3 gate
     * piece 8x8, 4 small enemy and its shot, 5 crusher piece, 6 crate lid, 7-9 breakables, 10/11
     * the chaser's two frames.
     */
    static void writeStageObjects() throws Exception {
        // 12 sizes, index for index as in the javadoc above.
        int[][] sizes = {{24, 24}, {24, 24}, {8, 8}, {8, 8}, {8, 8}, {16, 8}, {24, 2}, {10, 12}, {8, 12}, {20, 10}, {24, 24}, {24, 24}};
        // Packed at width 128.
        int[][] r = pack(sizes, 128);
        BufferedImage img = image(128, height(r));
        Graphics2D g = graphics(img);
        for (int i = 0; i < 2; i++) {
            g.setColor(new Color(i == 0 ? 0xA07040 : 0x907050));
            g.fillRect(r[i][0], r[i][1], 24, 24);
            g.setColor(new Color(0x503018));
            g.drawRect(r[i][0], r[i][1], 23, 23);
            // Two diagonals cross each framed crate face.
            g.drawLine(r[i][0], r[i][1], r[i][0] + 23, r[i][1] + 23);
            g.drawLine(r[i][0] + 23, r[i][1], r[i][0], r[i][1] + 23);
        }
        for (int i = 2; i <= 3; i++) {
            g.setColor(new Color(0x808890));
            g.fillRect(r[i][0], r[i][1], 8, 8);
            g.setColor(new Color(0x404048));
            // A dark 2-px vertical stripe down the middle of each 8 x 8 gate piece.
            g.fillRect(r[i][0] + 3, r[i][1], 2, 8);
        }
        g.setColor(new Color(0xD04080));
        g.fillOval(r[4][0], r[4][1], 8, 8);
        g.setColor(new Color(0x707070));
        g.fillRect(r[5][0], r[5][1], 16, 8);
        g.setColor(new Color(0x604020));
        g.fillRect(r[6][0], r[6][1], 24, 2);
        for (int i = 7; i <= 9; i++) {
            g.setColor(new Color(0xB08850));
            // Breakables 7-9 are drawn from their own region sizes, each with a 1-px frame.
            g.fillRect(r[i][0], r[i][1], r[i][2], r[i][3]);
            g.setColor(new Color(0x5A3A1A));
            g.drawRect(r[i][0], r[i][1], r[i][2] - 1, r[i][3] - 1);
        }
        for (int i = 10; i <= 11; i++) {
            g.setColor(new Color(0x802020));
            g.fillOval(r[i][0], r[i][1], 24, 24);
            g.setColor(new Color(0xFFFF40));
            // The chaser's eye sits at x + 14 in frame 10 and x + 16 in frame 11, so it shifts
            // between the frames.
            g.fillRect(r[i][0] + (i == 10 ? 14 : 16), r[i][1] + 6, 4, 4);
        }
        g.dispose();
        png(img, "ex.png");
        // Four .csp files with the same regions naming the same ex.png, one per theme t.
        for (int t = 1; t <= 4; t++) writeSheet("ex" + t + ".csp", "ex.png", r);
    }

    /** pt.csp (pt.png): 64 particle frames of 4x4, the frames PlayScene's particle rows draw. */
    static void writeParticles() throws Exception {
        int[][] sizes = new int[64][];
        for (int i = 0; i < 64; i++) sizes[i] = new int[]{4, 4};
        // 64 regions of 4 x 4 at width 32: 8 per row and 8 rows, a 32 x 32 image.
        int[][] r = pack(sizes, 32);
        BufferedImage img = image(32, height(r));
        Graphics2D g = graphics(img);
        for (int i = 0; i < 64; i++) {
            // Frames 0-15 are sand-coloured, 16-25 yellow, 26-63 white.
            g.setColor(new Color(i < 16 ? 0xC0B090 : i < 26 ? 0xFFE060 : 0xFFFFFF));
            // Diameter 4 - i % 3 cycles 4, 3, 2; frame 5 gets a 2 x 2 disc in its region's
            // top-left corner.
            g.fillOval(r[i][0], r[i][1], 4 - (i % 3), 4 - (i % 3));
        }
        g.dispose();
        png(img, "pt.png");
        writeSheet("pt.csp", "pt.png", r);
    }

    // ---------------------------------------------------------------- MIDI
    static final int PPQ = 96;   // ticks per quarter note

    /** A note: {start tick, length in ticks, channel, key, velocity}. */
    static void writeMidi(String name, int bpm, int[] programs, List<int[]> notes) throws IOException {
        // Each long[] is one channel event; the order field only breaks ties between events on the
        // same tick.
        List<long[]> ev = new ArrayList<>();   // {tick, order, status, data1, data2}
        for (int[] n : notes) {
            // Note-on: status 0x90 plus the channel, order 1.
            ev.add(new long[]{n[0], 1, 0x90 | n[2], n[3], n[4]});
            // Note-off at start + length with velocity 0, order 0, so when a note ends on the tick
            // another starts, the off is written first.
            ev.add(new long[]{n[0] + n[1], 0, 0x80 | n[2], n[3], 0});   // offs before ons
        }
        // Sort by tick, then order; List.sort is stable, so events equal in both keep insertion
        // order.
        ev.sort((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));

        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Microseconds per quarter note: 120 bpm gives 500000, 140 gives 428571 after integer
        // division, and 150 gives 400000.
        int us = 60000000 / bpm;
        // Tempo meta event FF 51 03 at delta 0 with the value in three big-endian bytes; each
        // (byte) cast keeps the low 8 bits of its shift.
        t.writeBytes(new byte[]{0, (byte) 0xFF, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us});
        // One program change per channel at delta 0, before any note; programs[ch] is channel ch's
        // program.
        for (int ch = 0; ch < programs.length; ch++) t.writeBytes(new byte[]{0, (byte) (0xC0 | ch), (byte) programs[ch]});
        long last = 0;
        for (long[] e : ev) {
            // The delta is the tick gap since the previous event and is 0 for events on the same
            // tick.
            vlq(t, e[0] - last);
            last = e[0];
            // Every event writes its own status byte, so running status is not used.
            t.write((int) e[2]);
            t.write((int) e[3]);
            t.write((int) e[4]);
        }
        // Pads the end to the next beat. In 0.mid the last note-off is at 764, so (764 + 95) / 96
        // × 96 = 768 and the delta is 4; 768 ticks is 8 beats, two bars.
        vlq(t, (last + PPQ - 1) / PPQ * PPQ - last);          // end of track on a whole beat
        // End-of-track meta event, FF 2F 00.
        t.writeBytes(new byte[]{(byte) 0xFF, 0x2F, 0});

        // The track is buffered first because the MTrk chunk's length must come before its data.
        try (DataOutputStream o = open(name)) {
            o.writeBytes("MThd");
            // The MThd header data is always 6 bytes: format, track count and division.
            o.writeInt(6);
            o.writeShort(0);                      // format 0
            o.writeShort(1);                      // one track
            // The division is PPQ, 96 ticks per quarter note.
            o.writeShort(PPQ);
            o.writeBytes("MTrk");
            // The chunk length is the buffered byte count.
            o.writeInt(t.size());
            t.writeTo(o);
        }
    }

    static void vlq(ByteArrayOutputStream out, long v) {
        // n counts the 7-bit groups after the lowest one.
        int n = 0;
        // The lowest 7 bits become the last byte and carry no continuation bit.
        long buf = v & 0x7F;
        // Each higher group goes in below the ones already held, with 0x80 set, so the most
        // significant group ends up in the lowest byte. 200 gives buf 0x4881 and n 1.
        while ((v >>= 7) > 0) { buf = (buf << 8) | 0x80 | (v & 0x7F); n++; }
        // Writes n + 1 bytes from the low end: 200 comes out as 0x81 0x48, and 0 as a single 0x00.
        for (int i = 0; i <= n; i++) { out.write((int) (buf & 0xFF)); buf >>= 8; }
    }

    /** Adds a line of notes on one channel: keys (0 = rest), each lasting step ticks. */
    static void line(List<int[]> notes, int channel, int step, int velocity, int... keys) {
        for (int i = 0; i < keys.length; i++) {
            // Key i starts at i × step and lasts step - 4, so repeated notes have a 4-tick gap; a
            // 0 key writes nothing but still takes its step. With step 48, key 3 plays from 144 to
            // 188.
            if (keys[i] > 0) notes.add(new int[]{i * step, step - 4, channel, keys[i], velocity});
        }
    }

    static void writeMusic() throws IOException {
        // Eighth, quarter and half note in ticks: 48, 96, 192.
        final int E8 = PPQ / 2, Q = PPQ, H = PPQ * 2;
        // 0.mid: menu/stage loop, 2 bars of 4/4 at 120 bpm (4 s), melody + bass.
        List<int[]> n0 = new ArrayList<>();
        // 16 eighths, 768 ticks on channel 0; steps 13 and 15 are rests, so the melody's last note
        // ends at 672 + 44 = 716.
        line(n0, 0, E8, 100, 72, 76, 79, 76, 77, 81, 79, 76, 74, 77, 81, 77, 79, 0, 67, 0);
        // 8 quarters, also 768 ticks, on channel 1; the last bass note ends at 764, which sets the
        // track end.
        line(n0, 1, Q, 90, 48, 55, 53, 55, 50, 57, 55, 43);
        // Program 80 goes to channel 0 and 33 to channel 1, one per line above.
        writeMidi("0.mid", 120, new int[]{80, 33}, n0);
        // 1.mid: stage clear fanfare (rising).
        List<int[]> n1 = new ArrayList<>();
        // 8 eighths (one a rest) and two half notes: both parts end at 380, which rounds up to 384
        // ticks, one bar at 140 bpm.
        line(n1, 0, E8, 110, 72, 76, 79, 84, 0, 79, 84, 84);
        line(n1, 1, H, 90, 48, 55);
        writeMidi("1.mid", 140, new int[]{56, 33}, n1);
        // 2.mid: life lost (falling).
        List<int[]> n2 = new ArrayList<>();
        // Six quarters for the melody; the bass is one note H * 3 = 576 ticks long, the same span,
        // sounding for 572.
        line(n2, 0, Q, 100, 71, 70, 69, 68, 67, 67);
        line(n2, 1, H * 3, 90, 43);
        writeMidi("2.mid", 150, new int[]{80, 33}, n2);
        // 3.mid: unlock sparkle (fast arpeggio).
        List<int[]> n3 = new ArrayList<>();
        // Sixteenth steps of 24 ticks: 8 notes in 192 ticks, two beats.
        line(n3, 0, PPQ / 4, 100, 79, 83, 86, 91, 86, 91, 95, 95);
        // A single channel, so programs holds one entry.
        writeMidi("3.mid", 120, new int[]{9}, n3);
    }
}
