// Location, department and keyword choices: a tap anywhere on an interest card toggles its checkbox.
document.addEventListener('click',e=>{
  const card=e.target.closest('.interest-card');
  if(!card||e.target.closest('input,label,a,button'))return;
  const box=card.querySelector('input[type=checkbox]');
  if(box){box.checked=!box.checked;box.dispatchEvent(new Event('change',{bubbles:true}));}
});
