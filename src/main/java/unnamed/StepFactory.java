/*
 * Chooses the step provider for a product type. Each listed ProductType maps to its own
 * ProductSteps implementation, and any other type falls back to DefaultProductSteps. Every
 * provider receives the same StepHost. A new product type gets the default steps unless a case is
 * added here.
 */
package unnamed;

import print.io.piopublic.ProductType;

public class StepFactory {
	public static ProductSteps createSteps(ProductType productType, StepHost stepContext) {
		// A null productType throws NullPointerException here, because a switch on an enum reads
		// its ordinal.
		switch (productType) {
			case ACRYLIC_BLOCKS:
				return new AcrylicBlocksSteps(stepContext);
			case ACRYLIC_PRINTS:
				return new ProductOptionStepProvider(stepContext);
			case CANVAS_WRAPS:
				return new ShapeWrapSizeFlow(stepContext);
			case DOG_BEDS:
				return new DogBedsSteps(stepContext);
			case DUVET_COVERS:
				return new DuvetCoversSteps(stepContext);
			case FRAMED_CANVAS:
				return new FramedCanvasSteps(stepContext);
			case FLAT_CARDS:
				return new FlatCardsSteps(stepContext);
			case FRAMED_PRINTS:
				return new FramedPrintSteps(stepContext);
			case GICLEE_ART_PRINTS:
				return new MaterialSizeSteps(stepContext);
			case LAYFLAT_PHOTOBOOKS:
				return new ThreeStepProvider(stepContext);
			case MAGNETGRAM:
				return new SizeStepsController(stepContext);
			case MEMENTOS:
				return new MementosSteps(stepContext);
			case METAL_PRINTS:
				return new MetalPrintsSteps(stepContext);
			case PHONE_CASES:
				return new PhoneCasesSteps(stepContext);
			case POSTERS:
				return new TwoStepProvider(stepContext);
			case PRINTS:
				return new ThreeStepPaperSteps(stepContext);
			case PROFESSIONAL_PRINTS:
				return new FourStepPaperSteps(stepContext);
			case TABLET_CASES:
				return new CaseStepsController(stepContext);
			case THICK_PRINTS:
				return new ProductOptionsPagerAdapter(stepContext);
			case THROW_PILLOWS:
				return new PillowStepPagerAdapter(stepContext);
			case WALL_CALENDARS:
				return new WallCalendarsSteps(stepContext);
			default:
				return new DefaultProductSteps(stepContext);
		}
	}
}
