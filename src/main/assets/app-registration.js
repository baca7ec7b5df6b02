// Registration on the phone: the page takes the step layout and opens at the ?step= section.
document.addEventListener('DOMContentLoaded',()=>{
  document.body.classList.add('mobile-step-layout');
  const step=new URLSearchParams(location.search).get('step');
  const section=step&&document.querySelector('section[data-step="'+CSS.escape(step)+'"]');
  if(section)section.scrollIntoView();
});
