/*
 * Plain holder for one activity summary: a goal, a calorie goal, steps, distance, active time and
 * calories, each copied from the constructor into a public mutable field.
 */
package com.cynerix.goup.model;

public class ActivityInfo {
    public int goal;
    public int goalCalories;
    public int steps;
    public int distance;
    public long activeTime;
    public int calories;
    
    public ActivityInfo(int goal, int goalCalories, int steps, int distance, long activeTime, int calories) {
        this.goal = goal;
        this.goalCalories = goalCalories;
        this.steps = steps;
        this.distance = distance;
        this.activeTime = activeTime;
        this.calories = calories;
    }
}
