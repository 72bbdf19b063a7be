/*
 * Keeps child drawers by integer id and broadcasts configuration, state changes and flush calls to
 * all of them. The LinkedHashMap keeps insertion order, so children receive calls and paint on
 * flush in the order they were first added, and later children paint over earlier ones. A
 * composite drawer owns one holder and forwards its own setters to it.
 */
package com.garvatix.chart.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

 public class DrawersHolder implements Iterable<ElementDrawerBase> {

         private final Map<Integer, ElementDrawerBase> drawers;

         public DrawersHolder() {
                 // Putting a new value under an existing key keeps that key's original position in
                 // the iteration order.
                 drawers = new LinkedHashMap<Integer, ElementDrawerBase>();
         }

         public void add(int id, ElementDrawerBase<?> chart) {

                 // A drawer already stored under the same id is recycled, which resets it and
                 // clears its canvas, before it is replaced. Adding the same instance again
                 // recycles it and then stores it back.
                 ElementDrawerBase existingDrawer = drawers.get(id);
                 if (existingDrawer != null) {
                         existingDrawer.recycle();
                 }
                 drawers.put(id, chart);
         }

         public ElementDrawerBase get(int id) {
                 // Returns null when no drawer is registered under the id.
                 return drawers.get(id);
         }

         public void reset() {
                 for (ElementDrawerBase drawer : drawers.values()) {
                         drawer.reset();
                 }

         }

         public void recycle() {
                 // Each child is reset and loses its canvas, but the holder keeps every child
                 // registered.
                 for (ElementDrawerBase drawer : drawers.values()) {
                         drawer.recycle();
                 }
         }

         public void setCurrentPricePaint(Paint paint) {
                 for (ElementDrawerBase drawer : drawers.values()) {
                         drawer.setCurrentPricePaint(paint);
                 }

         }

         public void setCanvas(Canvas canvas) {
                 for (ElementDrawerBase drawer : drawers.values()) {
                         drawer.setCanvas(canvas);
                 }

         }

         public void flush() {
                 for (ElementDrawerBase drawer : drawers.values()) {
                         drawer.flush();
                 }

         }

         public void setElementPadding(float elementPadding) {
                 for (ElementDrawerBase drawer : drawers.values()) {
                         drawer.setElementPadding(elementPadding);
                 }

         }

         public void setElementWidth(float elementWidth) {
                 for (ElementDrawerBase drawer : drawers.values()) {
                         drawer.setElementWidth(elementWidth);
                 }

         }

         public void setStrokeWidth(float strokeWidth) {
                 for (ElementDrawerBase drawer : drawers.values()) {
                         drawer.setStrokeWidth(strokeWidth);
                 }

         }

         public void setStrokeColor(int color) {
                 for (ElementDrawerBase drawer : drawers.values()) {
                         drawer.setStrokeColor(color);
                 }

         }

         public void setMinPrice(float minPrice) {
                 for (ElementDrawerBase drawer : drawers.values()) {
                         drawer.setMinPrice(minPrice);
                 }

         }

         public void setScale(float scaleY) {
                 for (ElementDrawerBase drawer : drawers.values()) {
                         drawer.setScale(scaleY);
                 }

         }

         @Override
         public Iterator<ElementDrawerBase> iterator() {
                 // The iterator runs over the live values view, so calling add during iteration
                 // makes the iteration fail with ConcurrentModificationException.
                 return drawers.values().iterator();
         }

         public void setCurrenctPriceStrokeColor(int currentPriceStrokeColor) {
                 for (ElementDrawerBase drawer : drawers.values()) {
                         drawer.setCurrentPriceStrokeColor(currentPriceStrokeColor);
                 }

         }

         /**
          * Every child ends up sharing this same RectF instance, because ElementDrawerBase stores
          * it without copying.
          */
         public void setBounds(RectF chartBounds) {
                 for (ElementDrawerBase drawer : drawers.values()) {
                         drawer.setBounds(chartBounds);
                 }

         }

 }
