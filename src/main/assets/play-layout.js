// The app layout: pages with a step footer take the step layout that the app's style sheets size.
if(document.querySelector('.mobile-step-footer'))document.body.classList.add('mobile-step-layout');
