/*
 * Names the kinds of diet goal, one constant per nutrient, with no values or behaviour attached.
 */
package com.torlavel.android.model;

public enum GoalType {

	CalorieDietGoal, TotalFatDietGoal, CarbDietGoal, ProteinDietGoal, FiberDietGoal, SodiumDietGoal, PotassiumDietGoal, CholesterolDietGoal;

}
