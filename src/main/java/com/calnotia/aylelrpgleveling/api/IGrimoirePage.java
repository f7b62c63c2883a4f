package com.calnotia.aylelrpgleveling.api;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Interface pour créer des pages personnalisées dans le Grimoire.
 * 
 * Implémentez cette interface pour ajouter vos propres onglets
 * dans le Grimoire RPG.
 * 
 * Exemple simple :
 * <pre>{@code
 * public class MyCustomPage implements IGrimoirePage {
 *     
 *     @Override
 *     public String getTabId() {
 *         return "my_custom_page";
 *     }
 *     
 *     @Override
 *     public Component getTabTitle() {
 *         return Component.literal("Ma Page");
 *     }
 *     
 *     @Override
 *     public ResourceLocation getTabIcon() {
 *         return new ResourceLocation("mymod", "textures/gui/my_icon.png");
 *     }
 *     
 *     @Override
 *     public int getSortOrder() {
 *         return 100;
 *     }
 *     
 *     @Override
 *     public void renderLeft(GuiGraphics g, int sheet, int winY, int leftW, int rightW, int winH) {
 *         // Rendre le contenu de la page gauche
 *     }
 *     
 *     @Override
 *     public void renderRight(GuiGraphics g, int sheet, int winY, int leftW, int rightW, int winH) {
 *         // Rendre le contenu de la page droite
 *     }
 * }
 * }</pre>
 */
@OnlyIn(Dist.CLIENT)
public interface IGrimoirePage {
    
    /**
     * Identifiant unique de l'onglet.
     */
    String getTabId();
    
    /**
     * Titre affiché dans la barre latérale.
     */
    Component getTabTitle();
    
    /**
     * Icône de l'onglet.
     */
    ResourceLocation getTabIcon();
    
    /**
     * Taille de l'icône en pixels.
     */
    default int getTabIconSize() {
        // Pages that do not override this get a 16-pixel icon.
        return 16;
    }
    
    /**
     * Ordre de tri dans la barre latérale.
     */
    int getSortOrder();
    
    /**
     * Nombre de "sheets" (feuilles) pour cet onglet.
     * Permet d'avoir plusieurs pages dans un même onglet.
     */
    default int getSheetCount() {
        // With the default single sheet, every render and input call receives sheet 0.
        return 1;
    }
    
    /**
     * Appelé quand l'onglet est sélectionné.
     */
    default void onTabOpened() {}
    
    /**
     * Rendu de la page gauche.
     * 
     * @param g Contexte de rendu
     * @param sheet Numéro de la feuille (0 à sheetCount-1)
     * @param winY Position Y du haut du livre
     * @param leftW Largeur de la page gauche
     * @param rightW Largeur de la page droite
     * @param winH Hauteur totale
     */
    void renderLeft(GuiGraphics g, int sheet, int winY, int leftW, int rightW, int winH);
    
    /**
     * Rendu de la page droite.
     * Même paramètres que renderLeft.
     */
    void renderRight(GuiGraphics g, int sheet, int winY, int leftW, int rightW, int winH);
    
    /**
     * Position et échelle de dessin du Grimoire à l'écran.
     */
    default void setScreenTransform(float drawX, float drawY, float scale) {}
    
    /**
     * Rendu superposé optionnel.
     */
    default void renderOverlay(GuiGraphics g, int sheet, int winY, int leftW, int rightW, int winH, int lmx, int lmy) {}
    
    /**
     * Fournit les widgets de la feuille donnée au collecteur du Grimoire.
     */
    default void collectWidgets(int sheet, GrimoireWidgetCollector collector) {}
    
    /**
     * Gestion des clics de souris.
     * 
     * @param mx Position X de la souris
     * @param my Position Y de la souris
     * @param button Bouton de la souris (0=gauche, 1=droite, etc.)
     * @param sheet Numéro de la feuille actuelle
     * @return true si l'événement a été consommé
     */
    default boolean mouseClicked(double mx, double my, int button, int sheet) {
        // All input handlers default to false, which reports the event as not consumed. Override
        // only the ones the page handles.
        return false;
    }
    
    /**
     * Gestion du drag de souris.
     */
    default boolean mouseDragged(double mx, double my, int button, double dx, double dy, int sheet) {
        return false;
    }
    
    /**
     * Gestion du relâchement du bouton de souris.
     */
    default boolean mouseReleased(double mx, double my, int button, int sheet) {
        return false;
    }
    
    /**
     * Gestion du scroll de la molette.
     */
    default boolean mouseScrolled(double mx, double my, double delta, int sheet) {
        return false;
    }
    
    /**
     * Collecteur de widgets fourni par le Grimoire.
     */
    interface GrimoireWidgetCollector {
        /** Enregistre un widget. */
        void add(AbstractWidget widget);
        
        /** Convertit une abscisse en coordonnée écran. */
        int toScreenX(int x);
        
        /** Convertit une ordonnée en coordonnée écran. */
        int toScreenY(int y);
        
        /** Convertit une taille en pixels écran. */
        int toScreenSize(int size);
        
        /** Demande une nouvelle collecte des widgets. */
        void requestRebuild();
    }
}
